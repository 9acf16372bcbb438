package org.fenvavia.ocsp;

/**
 * UnknownStatus indicates that the certificate provider is not
 * aware of the certificate that is the target of the query.
 */
public class UnknownStatus implements CertificateStatus
{
    /** Empty Constructor */
    public UnknownStatus()
    {
    }
}
