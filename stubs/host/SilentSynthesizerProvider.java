/*
 * Stand-in for the phone's MIDI synthesizer, for machines with no sound device.
 *
 * Java's software synthesizer can't open an audio line there, and MicroEmulator's MIDI player is
 * then created without its sequence. This provider serves a synthesizer that takes the messages
 * and drops them: chosen as the default with -Djavax.sound.midi.Synthesizer=
 * host.SilentSynthesizerProvider, it lets the sequencer play each track in real time and end it
 * with END_OF_MEDIA. It plays no sound.
 */
package host;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SilentSynthesizerProvider extends MidiDeviceProvider {

	static final MidiDevice.Info INFO = new MidiDevice.Info("Silent synthesizer", "Torino",
			"Takes MIDI messages and drops them", "1.0") {
	};

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException(String.valueOf(info));
		}
		return new SilentSynthesizer();
	}

	static class SilentSynthesizer implements Synthesizer, Receiver {

		private boolean open;

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public void send(MidiMessage message, long timeStamp) {
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return 0;
		}

		public Receiver getReceiver() {
			return this;
		}

		public List<Receiver> getReceivers() {
			return Collections.<Receiver>singletonList(this);
		}

		public Transmitter getTransmitter() {
			throw new UnsupportedOperationException("a synthesizer has no transmitter");
		}

		public List<Transmitter> getTransmitters() {
			return Collections.emptyList();
		}

		public int getMaxPolyphony() {
			return 0;
		}

		public long getLatency() {
			return 0;
		}

		public MidiChannel[] getChannels() {
			return new MidiChannel[0];
		}

		public VoiceStatus[] getVoiceStatus() {
			return new VoiceStatus[0];
		}

		public boolean isSoundbankSupported(Soundbank soundbank) {
			return false;
		}

		public boolean loadInstrument(Instrument instrument) {
			return false;
		}

		public void unloadInstrument(Instrument instrument) {
		}

		public boolean remapInstrument(Instrument from, Instrument to) {
			return false;
		}

		public Soundbank getDefaultSoundbank() {
			return null;
		}

		public Instrument[] getAvailableInstruments() {
			return new Instrument[0];
		}

		public Instrument[] getLoadedInstruments() {
			return new Instrument[0];
		}

		public boolean loadAllInstruments(Soundbank soundbank) {
			return false;
		}

		public void unloadAllInstruments(Soundbank soundbank) {
		}

		public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
			return false;
		}

		public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
		}
	}
}
