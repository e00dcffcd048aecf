package com.normelor.receive;

/**
 * Joins the datagrams of one JPEG image. Each datagram has a 20-byte header, numbers low byte
 * first: byte 2 the image number, 11-12 this datagram's index in the image, 13-14 the image's
 * datagram count, 15-17 the JPEG size; the JPEG's bytes follow from byte 20.
 */
public class PacketUtilities {
    static final int HEADER_LENGTH = 20;

    private byte[] mImage = null;
    private int mImageNumber;
    private int mNextIndex;
    private int mOffset;

    /**
     * Takes one datagram and returns the whole JPEG, as a new array, once the last datagram of an
     * image arrives after all the ones before it in order. A gap or a datagram of another image
     * drops the unfinished image; null is returned meanwhile.
     */
    public byte[] setPacket(byte[] data, int length) {
        int index = readNumber(data, 11, 2);
        // Index 0 always starts a new image, even in the middle of another one. The buffer takes
        // the JPEG size from bytes 15-17.
        if (index == 0) {
            mImage = new byte[readNumber(data, 15, 3)];
            mImageNumber = data[2] & 0xff;
            mNextIndex = 0;
            mOffset = 0;
        }
        int payload = length - HEADER_LENGTH;
        // This also refuses a datagram shorter than the header, and a payload that would run past
        // the declared JPEG size.
        if (mImage == null || (data[2] & 0xff) != mImageNumber || index != mNextIndex
                || payload < 0 || mOffset + payload > mImage.length) {
            mImage = null;
            return null;
        }
        System.arraycopy(data, HEADER_LENGTH, mImage, mOffset, payload);
        mOffset += payload;
        mNextIndex++;
        // The count is read from each datagram. With a count of 3, indexes 0, 1 and 2 complete the
        // image.
        if (mNextIndex < readNumber(data, 13, 2)) {
            return null;
        }
        // Clearing the buffer makes every datagram refused until the next index 0.
        byte[] image = mImage;
        mImage = null;
        // If the received bytes fall short of the declared size, the image is dropped.
        return mOffset == image.length ? image : null;
    }

    private static int readNumber(byte[] data, int offset, int count) {
        int value = 0;
        // Reads low byte first. Bytes 0x10, 0x27, 0x00 give 0x002710, which is 10000.
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
