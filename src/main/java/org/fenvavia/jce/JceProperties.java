/*
 * Shared algorithm and cipher transformation name constants.
 */
package org.fenvavia.jce;

public class JceProperties
{
	public static final String BCA_DESede = "DESede/CBC/PKCS5Padding";

	public static final String BCA_T_DES = "3DES";
	
	public static final String BCA_RSA = "RSA";
}
