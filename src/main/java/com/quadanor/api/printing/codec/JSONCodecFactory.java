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
			// Parse the input as JSON of the decoder's type
			CharsetDecoder csd = Charset.defaultCharset().newDecoder();
			String json = in.getString(csd);
			Gson gson = new Gson();
			Object object = gson.fromJson(json, decoderType);
			if (object != null) {
				out.write(object);
				return true;
			}
			return false;
		}
	}
}
