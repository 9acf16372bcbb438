package org.fenvavia.ocsp;

public interface CertificateStatus
{
    /**
     * This CertificateStatus indicates that the certificate is issued and
     * not in the CRL issued by the CA.
     */
    CertificateStatus GOOD = null;
}
