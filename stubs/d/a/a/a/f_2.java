/* Stand-in for the Fabric SDK's kit callback type (the SDK is not served): d.a.a.a.i only keeps it. */
package d.a.a.a;

public interface f_2<Result> {
}
