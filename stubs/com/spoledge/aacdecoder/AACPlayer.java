/*
 * Stand-in for com.spoledge.aacdecoder (not served by any registry; its decoder is native code):
 * plays an ADTS AAC stream on an AudioTrack, decoding it with jcodec's pure-Java AAC decoder, and
 * reports the stream's ICY metadata.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.model.AudioBuffer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AACPlayer {
	private static final int ADTS_HEADER_SIZE = 7;

	private final PlayerCallback callback;
	private volatile boolean stopped;

	public AACPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public void playAsync(final String url) {
		new Thread(new Runnable() {
			public void run() {
				play(url);
			}
		}).start();
	}

	public void stop() {
		stopped = true;
	}

	private void play(String url) {
		InputStream in = null;
		AudioTrack track = null;
		long decodeNanos = 0;
		long playedMs = 0;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			in = connection.getInputStream();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null && header.getKey().toLowerCase().startsWith("icy-")) {
					callback.playerMetadata(header.getKey(), header.getValue().get(0));
				}
			}
			DataInputStream frames = new DataInputStream(
					new IcyInputStream(in, connection.getHeaderFieldInt("icy-metaint", 0)));
			byte[] header = new byte[ADTS_HEADER_SIZE];
			ByteBuffer pcmBuffer = ByteBuffer.allocate(1024 * 8 * 2);
			AACDecoder decoder = null;
			long writtenFrames = 0;
			int capacityMs = 0;
			while (!stopped) {
				try {
					frames.readFully(header);
				} catch (EOFException e) {
					break;
				}
				ADTSParser.Header adts = ADTSParser.read(ByteBuffer.wrap(header));
				if (adts == null || adts.getSize() < ADTS_HEADER_SIZE) {
					throw new IOException("Not an ADTS AAC stream");
				}
				byte[] frame = Arrays.copyOf(header, adts.getSize());
				frames.readFully(frame, ADTS_HEADER_SIZE, frame.length - ADTS_HEADER_SIZE);

				long decodeStart = System.nanoTime();
				if (decoder == null) {
					decoder = new AACDecoder(ByteBuffer.wrap(frame));
				}
				pcmBuffer.clear();
				AudioBuffer pcm = decoder.decodeFrame(ByteBuffer.wrap(frame), pcmBuffer);
				decodeNanos += System.nanoTime() - decodeStart;

				org.jcodec.common.AudioFormat format = pcm.getFormat();
				int rate = format.getSampleRate();
				if (track == null) {
					int channels = format.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
					int size = Math.max(AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT), 16384);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
					capacityMs = (int) (1000L * format.bytesToFrames(size) / rate);
					callback.playerAudioTrackCreated(track);
					track.play();
					callback.playerStarted();
				}
				byte[] bytes = new byte[pcm.getData().remaining()];
				pcm.getData().get(bytes);
				track.write(bytes, 0, bytes.length);
				writtenFrames += format.bytesToFrames(bytes.length);
				playedMs = 1000L * writtenFrames / rate;
				int bufferedMs = (int) (playedMs - 1000L * track.getPlaybackHeadPosition() / rate);
				callback.playerPCMFeedBuffer(true, Math.max(bufferedMs, 0), capacityMs);
			}
		} catch (Exception e) {
			callback.playerException(e);
			return;
		} finally {
			close(in, track);
		}
		// The decoder's load: decoding time as a percentage of the audio's playing time.
		callback.playerStopped(playedMs == 0 ? 0 : (int) (decodeNanos / 10000L / playedMs));
	}

	private static void close(InputStream in, AudioTrack track) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (track != null) {
			track.stop();
			track.release();
		}
	}

	/**
	 * Passes the audio bytes on and takes out the metadata block that follows every metaint of
	 * them, reporting its StreamTitle.
	 */
	private class IcyInputStream extends FilterInputStream {
		private final int metaint;
		private int audioLeft;

		IcyInputStream(InputStream in, int metaint) {
			super(in);
			this.metaint = metaint;
			this.audioLeft = metaint;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (metaint > 0 && audioLeft == 0) {
				readMetadata();
				audioLeft = metaint;
			}
			int n = in.read(b, off, metaint > 0 ? Math.min(len, audioLeft) : len);
			if (n > 0 && metaint > 0) {
				audioLeft -= n;
			}
			return n;
		}

		private void readMetadata() throws IOException {
			int length = in.read();
			if (length <= 0) {
				return;
			}
			byte[] block = new byte[length * 16];
			new DataInputStream(in).readFully(block);
			String metadata = new String(block, StandardCharsets.UTF_8);
			int start = metadata.indexOf("StreamTitle='");
			int end = metadata.indexOf("';", start);
			if (start >= 0 && end > start) {
				callback.playerMetadata("StreamTitle", metadata.substring(start + "StreamTitle='".length(), end));
			}
		}
	}
}
