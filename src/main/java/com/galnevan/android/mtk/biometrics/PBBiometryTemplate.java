package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PBBiometryTemplate stores biometry template data
 * <p>
 * This class can be wrapped in a Parcel
 * </p>
 */
public class PBBiometryTemplate implements Parcelable {

  /**
   * PBBiometryTemplateUnknown - Unknown template type
   * PBBiometryTemplateTypeISO19794_2005 - ISO 19794-2:2005 record
   * PBBiometryTemplateTypeISO19794_2011 - ISO 19794-2:2011 record
   * PBBiometryTemplateTypeISOCompactCard19794_2005 - ISO 19794-2:2005 Compact card record
   * PBBiometryTemplateTypeISOCompactCard19794_2011 - ISO 19794-2:2011 Compact card record
   * PBBiometryTemplateTypeANSI378_2004
   * PBBiometryTemplateTypeANSI378_2009
   * PBBiometryTemplateTypeISO
   * PBBiometryTemplateTypeISOCompactCard
   * PBBiometryTemplateTypeANSI
   * PBBiometryTemplateTypeBioMatch3Enrollment
   * PBBiometryTemplateTypeBioMatch3Verification
   * PBBiometryTemplateTypeBioMatch3Header
   */
  public enum PBBiometryTemplateType {
    PBBiometryTemplateUnknown,
    PBBiometryTemplateTypeISO19794_2005,
    PBBiometryTemplateTypeISO19794_2011,
    PBBiometryTemplateTypeISOCompactCard19794_2005,
    PBBiometryTemplateTypeISOCompactCard19794_2011,
    PBBiometryTemplateTypeANSI378_2004,
    PBBiometryTemplateTypeANSI378_2009,
    PBBiometryTemplateTypeISO,
    PBBiometryTemplateTypeISOCompactCard,
    PBBiometryTemplateTypeANSI,
    PBBiometryTemplateTypeBioMatch3Enrollment,
    PBBiometryTemplateTypeBioMatch3Verification,
    PBBiometryTemplateTypeBioMatch3Header
  }

  /**
   * The creator field is needed for the Parcelable interface
   */
  public static final Parcelable.Creator<PBBiometryTemplate> CREATOR = new Parcelable.Creator<PBBiometryTemplate>() {
    @Override
    public PBBiometryTemplate createFromParcel(Parcel in) {
      return new PBBiometryTemplate(in);
    }

    @Override
    public PBBiometryTemplate[] newArray(int size) {
      return new PBBiometryTemplate[size];
    }
  };
  // data
  private byte[] data;
  private PBBiometryTemplateType templateType;

  public byte[] getData() {
    return (data);
  }

  public PBBiometryTemplateType getTemplateType() {
    return (templateType);
  }

  /**
   * Without an explicit type, the template is tagged PBBiometryTemplateTypeISOCompactCard, not
   * PBBiometryTemplateUnknown.
   */
  public PBBiometryTemplate(byte[] data) {
    this.data = data;
    this.templateType = PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard;
  }

  public PBBiometryTemplate(byte[] data, PBBiometryTemplateType templateType) {
    this.data = data;
    this.templateType = templateType;
  }

  /**
   * Is needed for the Parcelable interface
   *
   * @param in The parcel to read from
   */
  private PBBiometryTemplate(Parcel in) {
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
    // The length precedes the bytes so readFromParcel can size the array exactly, because
    // readByteArray fails when the sizes differ. The write order must match the read order.
    dest.writeInt(data.length); // to avoid problems when unparcelling
    dest.writeByteArray(data);
    // The type travels as a Serializable enum, which is stored by constant name. Renaming or
    // removing a constant breaks reading parcels written with it, but reordering does not.
    dest.writeSerializable(templateType);
  }

  /**
   * This method reads the contents from a parcel
   *
   * @param src The parcel to read from
   */
  public void readFromParcel(Parcel src) {
    // Mirrors writeToParcel: length, bytes, then the serialized type.
    int l = src.readInt();
    data = new byte[l];
    src.readByteArray(data);
    templateType = (PBBiometryTemplateType) src.readSerializable();
  }
}
