package com.talrarex.util;

/**
 * Listeners are told about each right as it is granted or revoked.
 */
public interface ChangeRightListener {

	/**
	 * Metoda, ktora jest uruchamiana z zewnatrz, gdy zmienilo sie prawo.
	 *
	 * @param right Klucz opisujacy prawo, ktore sie zmienilo
	 * @param add  True, jesli prawo zostalo dodane. False, jesli usuniete
	 *
 	 */
	public void rightChanged(String right, boolean add);
}
