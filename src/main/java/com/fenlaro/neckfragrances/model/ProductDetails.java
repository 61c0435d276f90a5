package com.fenlaro.neckfragrances.model;

/**
 * An expense row. brand is the expense code or em_id, model the type id, color the detail, size
 * the amount, price the approved amount, discarded1/2 the lat/long, weight the date (ms) and
 * description the status ("0" pending, "2" rejected, "3" approved).
 */
public class ProductDetails {
    private String brand;
    private String model;
    private String color;
    public String size;
    private String price;
    private String discarded1;
    private String discarded2;
    private String weight;
    private String description = "";

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDiscarded1(String discarded1) {
        this.discarded1 = discarded1;
    }

    public void setDiscarded2(String discarded2) {
        this.discarded2 = discarded2;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
