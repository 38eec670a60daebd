/*
 * Batches attribute writes per peer, keyed by source, into one MessageBuilder each and sends them
 * through ConnectManager. The first write to a source creates its builder and posts flushRunnable,
 * so every write made before the main looper next runs it goes out together. A write that would
 * push a builder past 500 bytes sends that builder first and starts a new one.
 * buildStartupRequests builds a separate message that is broadcast at once.
 */
package com.obronex.cumulus.mapping;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MessageBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class RequestBuilder
{
	public final static java.nio.charset.Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Builders not yet sent, by source; flushRunnable empties it.
	 */
	private final Map<String, MessageBuilder> pendingRequests = new HashMap<String, MessageBuilder>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RequestBuilder()
	{
	}

	protected MessageBuilder getOrCreatePacket(String source, int payloadSize)
	{
		MessageBuilder sb = pendingRequests.get(source);
		if (sb != null)
		{
			// This estimates the size after the next write: the bytes written so far plus 5 bytes
			// of per-attribute overhead and the payload size.
			int nextLength = 2 + sb.toBytes().length + 3 + payloadSize;
			// Example: a builder holding 480 bytes and a 20-byte payload estimate 2 + 480 + 3 + 20
			// = 505, over 500, so the 480 bytes are sent now and the write goes into a fresh
			// builder.
			if (nextLength > 500)
			{
				sendPacket(source);
				sb = null;
			}
		}
		if (sb == null)
		{
			sb = new MessageBuilder();
			// Each new builder posts its own flush; a flush that finds the map already empty does
			// nothing.
			pendingRequests.put(source, sb);
			// request send
			handler.post(flushRunnable);
		}
		return sb;
	}

	private void sendPacket(String source)
	{
		// Removes the entry first, so one pass of flushRunnable over its keys leaves the map
		// empty.
		MessageBuilder sb = pendingRequests.remove(source);
		if (sb != null && source != null)
		{
			ConnectManager.getInstance().sendToPeer(source, sb);
		}
	}

	private final Runnable flushRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!pendingRequests.isEmpty())
			{
				Log.d("CloudioRequestBuilder", "Sending pending packets. packets=" + pendingRequests.size());
				// Iterates a copy of the keys because sendPacket removes entries from the map.
				for (String source : new ArrayList<String>(pendingRequests.keySet()))
				{
					sendPacket(source);
				}
				if (!pendingRequests.isEmpty())
				{
					throw new IllegalStateException("Not all pending packets were sent");
				}
			}
		}
	};

	void setTemperature(String source, int group, int attr, double data)
	{
		// Hundredths, truncated toward zero: 21.456 becomes 2145.
		int value = (int)(data * 100.0);
		Log.d("CloudioRequestBuilder", "setTemperature: " + group + "," + attr + " = " + value / 100.0);

		MessageBuilder sb = getOrCreatePacket(source, 2);
		sb.addShort(group, attr, value);
	}

	void setBoolean(String source, int group, int attr, boolean data)
	{
		Log.d("CloudioRequestBuilder", "setBoolean: " + group + "," + attr + " = " + data);

		MessageBuilder sb = getOrCreatePacket(source, 1);
		sb.addByte(group, attr, data ? 1 : 0);
	}

	void setByte(String source, int group, int attr, byte data)
	{
		Log.d("CloudioRequestBuilder", "SetByte: " + group + "," + attr + " = " + (data & 0xFF));

		MessageBuilder sb = getOrCreatePacket(source, 1);
		sb.addByte(group, attr, data);
	}

	void setString(String source, int group, int attr, String data)
	{
		Log.d("CloudioRequestBuilder", "SetString: " + group + "," + attr + " = " + data);

		byte[] ascii = data.getBytes(UTF8);
		// The size estimate counts one byte beyond the UTF-8 bytes.
		MessageBuilder sb = getOrCreatePacket(source, ascii.length + 1);
		sb.addPayload(group, attr, ascii);
	}

	void setByteArray(String source, int group, int attr, byte[] data)
	{
		Log.d("CloudioRequestBuilder", "setByteArray: " + group + "," + attr + " = " + FormatUtils.toHex(data));

		MessageBuilder sb = getOrCreatePacket(source, data.length + 1);
		sb.addPayload(group, attr, data);
	}

	public static void buildStartupRequests()
	{
		MessageBuilder result = new MessageBuilder();
		// software update
		result.addByte(DominionProtocol.DeviceGroup.SOFTWAREUPDATE.id, DominionProtocol.Attribute.SOFTWAREUPDATE_CHECK_FOR_UPDATE.id, 1);

		if (CumulusApplication.isTestBuild())
		{
			// -12 * 60 hours is -720 hours, so the date lies 30 days before now.
			addLogUntil(result, -12 * 60);
			addNetworkProcessorPowerOff(result);
		}

		ConnectManager.getInstance().broadcast(result);
	}

	private static void addLogUntil(MessageBuilder b, long hours)
	{
		// hours is a long, so the millisecond product is computed in long and does not overflow
		// int.
		Date date = new Date(System.currentTimeMillis() + hours * 3600 * 1000L);
		b.addDateTime(DominionProtocol.DeviceGroup.DOMINION_SYSTEM.id, DominionProtocol.Attribute.SYSTEM_MDG_LOG_UNTIL.id, date);
	}

	private static void addNetworkProcessorPowerOff(MessageBuilder b)
	{
		b.addByte(DominionProtocol.DeviceGroup.WIFI.id, DominionProtocol.Attribute.WIFI_NETWORK_PROCESSOR_POWER.id, 0);
	}
}
