/*
 * Immutable value passed to the verify calls of IPBBiometry. Both settings are fixed at
 * construction and only read afterwards.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * Configuration of a verification: the false accept rate to decide with and the type of the
 * template extracted from the probe image.
 */
public class PBBiometryVerifyConfig {

	/**
	 * One false accept in 100 .. in 100000 attempts. Crosses the binder by its name.
	 */
	public enum PBFalseAcceptRate {
		/**
		 * The constants run from least strict, one in 100, to strictest. The binder side sends the
		 * constant's name, so renaming one changes the value sent.
		 */
		PBFalseAcceptRate100,
		PBFalseAcceptRate1000,
		PBFalseAcceptRate10000,
		PBFalseAcceptRate100000
	}

	private final PBFalseAcceptRate falseAcceptRate;
	private final PBBiometryTemplate.PBBiometryTemplateType templateType;

	public PBBiometryVerifyConfig(PBFalseAcceptRate falseAcceptRate,
			PBBiometryTemplate.PBBiometryTemplateType templateType) {
		this.falseAcceptRate = falseAcceptRate;
		this.templateType = templateType;
	}

	public PBFalseAcceptRate getFalseAcceptRate() {
		return falseAcceptRate;
	}

	public PBBiometryTemplate.PBBiometryTemplateType getTemplateType() {
		return templateType;
	}
}
