package com.obnefen.mdglib;

import java.io.ByteArrayOutputStream;

/**
 * Buffers incoming bytes and signals read or write interest to MdgLib.
 */
public abstract class MdgChannel {
	public static enum ConnectionState {
		mdg_connection_disconnected(0), ///< Connection is disconnected.
		mdg_connection_connect_in_progress(1), ///< Connection is trying to connect.
		mdg_connection_connected(2),    ///< Connection is connected.
		mdg_connection_listening(3), ///< Listener is listening.
		//
		;
		int code;

		ConnectionState(int code) {
			this.code = code;
		}
	}

	public abstract ConnectionState getState();

	public abstract void writeRaw(byte[] data);

	private MdgLib lib;
	/**
	 * Every method that touches lib throws NullPointerException if lib was never set.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	protected MdgChannel() {
	}

	protected MdgChannel(MdgLib lib) {
		this.lib = lib;
	}

/**
		 * Call this when new data is ready for decode.
		 */
	public void feed(byte[] data, int offset, int length) {
		// Accumulate onto buffer
		buffer.write(data, offset, length);
		// Interest is registered after the bytes are buffered, so a read triggered by it sees the
		// new data.
		lib.addInterest(this, MdgLib.Interest.mdg_read);
				}

/**
		 * Reads out up to length bytes of the buffered data, or null if nothing is buffered.
		 */
	protected byte[] readChunk(int length) {

		if (buffer.size() <= 0) {
			return null;
			}

		// Read interest is registered again on every non-empty read, so whatever stays buffered is
		// read next time.
		lib.addInterest(this, MdgLib.Interest.mdg_read);
		final byte[] all = buffer.toByteArray();
		if (all.length <= length) {
			// Easy case, we have no choice but to read out everything.
			buffer.reset();
			return all;
					} else {
			// Get first 'length' bytes.
			byte[] out = new byte[length];
			System.arraycopy(all, 0, out, 0, length);
			// The remainder is written back after reset, so the buffer keeps its byte order; each
			// call copies the whole buffer.
			buffer.reset();
			// place the rest back onto buffer.
			buffer.write(all, length, all.length - length);
			return out;
				}
			}

	protected int send(byte[] data) {
		writeRaw(data);
		lib.addInterest(this, MdgLib.Interest.mdg_write);
		// Always reports 0, because writeRaw returns nothing to check.
		return 0;
			}

	public abstract ConnectionState connect();

	public abstract ConnectionState listen();

	public abstract ConnectionState disconnect();

	public abstract ConnectionState reset();
		}
