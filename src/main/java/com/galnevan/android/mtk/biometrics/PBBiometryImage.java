package com.galnevan.android.mtk.biometrics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * PBBiometryImage stores biometry image data
 * <p>
 * This class can be wrapped in a Parcel
 * </p>
 */
public class PBBiometryImage implements Parcelable {

  /**
   * The creator field is needed for the Parcelable interface
   */
  public static final Parcelable.Creator<PBBiometryImage> CREATOR = new Parcelable.Creator<PBBiometryImage>() {
    @Override
    public PBBiometryImage createFromParcel(Parcel in) {
      return new PBBiometryImage(in);
    }

    @Override
    public PBBiometryImage[] newArray(int size) {
      return new PBBiometryImage[size];
    }
  };
  // data
  private byte[] data;
  private int imageWidth, imageHeight;

  public byte[] getData() {
    return (data);
  }

  public int getImageWidth() {
    return (imageWidth);
  }

  public int getImageHeight() {
    return (imageHeight);
  }

  /**
   * Reads data row by row as one unsigned 8-bit gray value per pixel, so data must hold at least
   * imageWidth*imageHeight bytes. For example, byte 0x80 gives the opaque gray (128,128,128).
   */
  public Bitmap getBitmap() {
    Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

    // assume 8-bit grayscale
    int offset = 0;
    for (int y = 0; y < imageHeight; y++) {
      for (int x = 0; x < imageWidth; x++) {
        int color = data[offset++] & 0xff;
        bitmap.setPixel(x, y, Color.argb(0xff, color, color, color));
      }
    }

    return bitmap;
  }

  /**
   * Initializes PBBiometryImage with the given parameters
   *
   * @param data        The data of the image (biometry)
   * @param imageWidth  The width of the image
   * @param imageHeight The height of the image
   */
  public PBBiometryImage(byte[] data, int imageWidth, int imageHeight) {
    // Keeps the caller's array itself, and getData returns that same array.
    this.data = data;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
  }

  /**
   * Is needed for the Parcelable interface
   *
   * @param in The parcel to read from
   */
  private PBBiometryImage(Parcel in) {
    readFromParcel(in);
  }

  /**
   * This method describes this parcel
   *
   * @return 0 (zero) if you want to describe the contents of the object or a bitmask if it contains both normal
   * objects and file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  // methods for the parceable interface

  /**
   * This method writes the contents of this parcel
   *
   * @param dest  The parcel to write to
   * @param flags Additional flags about how the object should be written
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The length goes first so readFromParcel can allocate an array of exactly that size, because
    // readByteArray fails when the sizes differ. The fields must be written in the same order they
    // are read.
    dest.writeInt(data.length); // to avoid problems when unparcelling
    dest.writeByteArray(data);
    dest.writeInt(imageWidth);
    dest.writeInt(imageHeight);
  }

  /**
   * This method reads the contents from a parcel
   *
   * @param src The parcel to read from
   */
  public void readFromParcel(Parcel src) {
    // Reads in the exact order writeToParcel wrote: length, bytes, width, height.
    int l = src.readInt();
    data = new byte[l];
    src.readByteArray(data);
    imageWidth = src.readInt();
    imageHeight = src.readInt();
  }
}
