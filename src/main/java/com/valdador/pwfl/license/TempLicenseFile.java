package com.valdador.pwfl.license;

/**
 * Licencja przesłana do podglądu (LicensePreview), przechowywana do czasu jej wczytania:
 * zaszyfrowane dane i klucz publiczny pliku. Nie jest sprawdzana ani wczytywana przez tę klasę.
 */
public final class TempLicenseFile {

	private static final TempLicenseFile INSTANCE = new TempLicenseFile();

	private byte[] licenseData;
	private byte[] publicKey;

	private TempLicenseFile() {
	}

	public static TempLicenseFile getInstance() {
		return INSTANCE;
	}

	public synchronized void setLicenseData(byte[] licenseData) {
		this.licenseData = licenseData;
	}

	public synchronized void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
