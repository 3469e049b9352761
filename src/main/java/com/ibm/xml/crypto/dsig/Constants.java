package com.ibm.xml.crypto.dsig;

/**
 * Marker interface shared by the XML signature classes. The URIs they use are written out in
 * place, so it declares no members.
 */
public interface Constants {
}
