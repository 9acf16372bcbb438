package org.fenvavia.openssl;

/**
 * When reading a private (or secret) key from a PEMReader, the user
 * can provide a PasswordFinder which PEMReader will invoke if the key is
 * encrypted to obtain the password (as a char array) as a PEMReader will higher level
 * interfaces which take a PasswordFinder.
 */
public interface PasswordFinder
{
	/**
	 * Called only when the key being read is encrypted; returns its password.
	 */
	public char[] getPassword();
}
