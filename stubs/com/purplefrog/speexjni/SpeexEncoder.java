/*
 * Stand-in for the speexjni library, which no registry serves: a mono Speex encoder that hands
 * on to JSpeex's own pure-Java encoder (org.xiph.speex.SpeexEncoder).
 */
package com.purplefrog.speexjni;

public class SpeexEncoder {

    private final org.xiph.speex.SpeexEncoder encoder = new org.xiph.speex.SpeexEncoder();

    public SpeexEncoder(FrequencyBand band, int quality) {
        encoder.init(band.mode, quality, band.sampleRate, 1);
    }

    /**
     * Number of samples that encode takes.
     */
    public int getFrameSize() {
        return encoder.getFrameSize();
    }

    /**
     * Encodes one frame of getFrameSize() samples into one Speex packet.
     */
    public byte[] encode(short[] frame) {
        encoder.processData(frame, 0, frame.length);
        byte[] packet = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(packet, 0);
        return packet;
    }
}
