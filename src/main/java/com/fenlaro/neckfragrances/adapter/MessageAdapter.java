/*
 * Shows chat messages using two layouts. Messages whose type is "2" use the sent layout, and all
 * others use the received layout. getItemViewType picks the type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder casts the holder back by its view type before calling its
 * bindMessage.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.model.ServerMessage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
	private static final int VIEW_TYPE_MESSAGE_SENT = 1;
	private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
	
	private List<ServerMessage> messages;
	/**
	 * Written only by getItemViewType as a scratch value. Binding reads the list directly instead.
	 */
	private ServerMessage currentMessage;
	
	public MessageAdapter(Context context, List<ServerMessage> messages) {
		this.messages = messages;
	}
	
	@Override
	public int getItemCount() {
		return messages.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		currentMessage = messages.get(position);
		
		// Compares with equals on the type string, so a message with a null type throws here.
		if (currentMessage.getType().equals("2")) {
			// If the current user is the sender of the message
			return VIEW_TYPE_MESSAGE_SENT;
		} else {
			// If some other user sent the message
			return VIEW_TYPE_MESSAGE_RECEIVED;
		}
	}
	
	// Inflates the appropriate layout according to the ViewType.
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == VIEW_TYPE_MESSAGE_SENT) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
			return new SentHolder(view);
		} else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
			return new ReceivedHolder(view);
		}
		
		// Reached only for a view type other than the two constants, which getItemViewType never
		// returns.
		return null;
	}
	
	// Passes the message object to a ViewHolder so that the contents can be bound to UI.
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ServerMessage message = messages.get(position);
		
		// Switches on the holder's own view type rather than re-checking the message, so each cast
		// always matches the holder class made in onCreateViewHolder.
		int view_type = holder.getItemViewType();
		
		switch (view_type) {
			case VIEW_TYPE_MESSAGE_SENT:
				((SentHolder) holder).bindMessage(message);
				break;
			case VIEW_TYPE_MESSAGE_RECEIVED:
				((ReceivedHolder) holder).bindMessage(message);
		}
	}
	
	private class SentHolder extends RecyclerView.ViewHolder {
		TextView bodyView;
		
		SentHolder(View view) {
			super(view);
			
			bodyView = (TextView) view.findViewById(R.id.tv_msg_body);
		}
		
		void bindMessage(ServerMessage message) {
			bodyView.setText(message.getMessage());
		}
	}
	
	private class ReceivedHolder extends RecyclerView.ViewHolder {
		TextView bodyView;
		TextView nameView;
		ImageView profileImage;
		
		ReceivedHolder(View view) {
			super(view);
			
			bodyView = (TextView) view.findViewById(R.id.tv_msg_body);
			nameView = (TextView) view.findViewById(R.id.tv_msg_name);
			profileImage = (ImageView) view.findViewById(R.id.image_message_profile);
		}
		
		void bindMessage(ServerMessage message) {
			bodyView.setText(message.getMessage());
			// Every received message is labelled "Admin", whatever the sender.
			nameView.setText("Admin");
		}
	}
}
