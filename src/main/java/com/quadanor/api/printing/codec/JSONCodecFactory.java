/*
 * Builds a MINA codec that turns outgoing objects into JSON bytes with Gson and incoming bytes
 * into objects of one fixed class. The same encoder and decoder instances are handed to every
 * session. The decoder scans the accumulated bytes for one complete top-level object or array,
 * tracking nesting depth and string literals. It parses only that span and leaves any following
 * bytes for the next call.
 */
package com.quadanor.api.printing.codec;

import android.util.Log;

import com.google.gson.Gson;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class JSONCodecFactory<T> implements ProtocolCodecFactory {

	private static final String TAG = JSONCodecFactory.class.getSimpleName();
	private ProtocolEncoder encoder;
	private JSONDecoder<T> decoder;

	public JSONCodecFactory(Class<T> type) {
		encoder = new JSONEncoder();
		decoder = new JSONDecoder<T>(type);

	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}

	public static class JSONEncoder implements ProtocolEncoder {

		@Override
		public void dispose(IoSession session) {
		}

		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws CharacterCodingException {
			Log.d(TAG, "encode " + message);
			Gson gson = new Gson();
			String json = gson.toJson(message);
			Log.d(TAG, "json: " + json);
			// The buffer is sized to the JSON's byte length in the default charset, which is the
			// same charset putString encodes with.
			IoBuffer buffer = IoBuffer.allocate(json.getBytes(Charset.defaultCharset()).length, false);
			buffer.putString(json, Charset.defaultCharset().newEncoder());

			// flip so the other side can actually read it
			buffer.flip();
			out.write(buffer);
		}
	}

	public static class JSONDecoder<T> extends CumulativeProtocolDecoder {
		private final Class<T> decoderType;

		protected JSONDecoder(Class<T> inputType) {
			decoderType = inputType;
		}

		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws CharacterCodingException {
			// Wait until a whole JSON object or array has arrived and take only that one;
			// braces inside a string value don't count, a backslash escapes the next character
			int end = -1;
			int depth = 0;
			boolean inString = false;
			boolean escaped = false;
			// Uses absolute get(i), so the buffer position is not moved while scanning; the loop
			// stops at the first complete value.
			for (int i = in.position(); i < in.limit() && end < 0; i++) {
				byte b = in.get(i);
				if (inString) {
					if (escaped) {
						escaped = false;
					} else if (b == '\\') {
						escaped = true;
					} else if (b == '"') {
						inString = false;
					}
				} else if (b == '{' || b == '[') {
					depth++;
				} else if (depth == 0 && !Character.isWhitespace(b)) {
					// not an object or array: parse all of the input
					end = in.limit();
				} else if (b == '"') {
					// Reached only at depth above zero, because at depth zero any other
					// non-whitespace byte already took the whole input, so a top-level string is
					// parsed in full.
					inString = true;
				} else if ((b == '}' || b == ']') && --depth == 0) {
					// Example: for `{"a":[1]}{` the depth goes 1, 2, 1, 0 at the ninth byte, so
					// end is position + 9 and the trailing "{" stays buffered.
					end = i + 1;
				}
			}
			if (end < 0) {
				// Returning false makes the cumulative decoder keep these bytes and wait for more
				// data.
				return false;
			}
			// Parse the input as JSON of the decoder's type
			int limit = in.limit();
			// Narrowing the limit makes getString stop at end; the old limit is restored so that
			// bytes after the value stay for the next doDecode.
			in.limit(end);
			CharsetDecoder csd = Charset.defaultCharset().newDecoder();
			String json = in.getString(csd);
			in.limit(limit);
			Gson gson = new Gson();
			Object object = gson.fromJson(json, decoderType);
			if (object != null) {
				// Returning true lets the cumulative decoder call doDecode again while bytes
				// remain.
				out.write(object);
				return true;
			}
			return false;
		}
	}
}
