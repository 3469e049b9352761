/*
 * Maps XML signature and digest algorithm URIs to pooled MessageDigest and SignatureEngine
 * objects, and also builds public keys, certificates and CRLs, supplies pooled namespace-aware DOM
 * parsers, reads and writes the HMAC output-length parameter, checks URI syntax and checks PGP key
 * packet lengths. One shared instance comes from getInstance, and each algorithm URI has its own
 * Stack that acts as a free list: a get call pops a pooled object or creates one, and the matching
 * release call pushes it back for the next caller. Encryption and key generation are not offered
 * here: their getters throw and their release methods return false.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.SignatureEngineDSA;
import com.ibm.xml.crypto.dsig.SignatureEngineECDSA;
import com.ibm.xml.crypto.dsig.SignatureEngineHMAC;
import com.ibm.xml.crypto.dsig.SignatureEngineRSA;
import com.ibm.xml.crypto.dsig.gss.SignatureEngineGSSMIC;
import com.ibm.xml.crypto.spi.EncryptionEngine;
import com.ibm.xml.crypto.spi.EngineFactory;
import com.ibm.xml.crypto.spi.KeyGenerationEngine;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class AlgorithmFactory implements Constants, EngineFactory {
   static final boolean ENABLE_CACHE = true;
   protected Provider digestProvider = null;
   protected Provider signatureProvider = null;
   protected Provider macProvider = null;
   /**
    * Unlike the Provider objects above, these hold provider names that are passed to the JCA
    * getInstance calls. Null means the default provider lookup is used.
    */
   protected String certProvider = null;
   protected String keyProvider = null;
   /**
    * These sets are the lists of known URIs that unmarshalParameter and marshalParameter consult.
    * The two encryption sets are created empty and nothing in this class adds to them.
    */
   protected Set supportedSignatures;
   protected Set<String> supportedDigests;
   protected Set supportedDataEncryptions;
   protected Set supportedKeyEncryptions;
   /**
    * The certificate and key factories are created on first use by the synchronized methods below,
    * so the instance monitor guards their creation and use.
    */
   private CertificateFactory certFactory = null;
   private KeyFactory dsaFactory = null;
   private KeyFactory rsaFactory = null;
   private KeyFactory ecFactory = null;
   private DocumentBuilderFactory builderFactory = null;
   /**
    * Each Stack is a free list for one algorithm. The matching get method pops from it while
    * holding that Stack's own monitor and creates a new object when it is empty.
    */
   private Stack builderCache;
   private Stack shaCache;
   private Stack sha256Cache;
   private Stack sha384Cache;
   private Stack sha512Cache;
   private Stack dsasha1Cache;
   private Stack dsasha256Cache;
   private Stack rsasha1Cache;
   private Stack rsasha256Cache;
   private Stack rsasha384Cache;
   private Stack rsasha512Cache;
   private Stack ecdsasha1Cache;
   private Stack ecdsasha256Cache;
   private Stack ecdsasha384Cache;
   private Stack ecdsasha512Cache;
   private Stack hmacsha1Cache;
   private Stack hmacsha256Cache;
   private Stack hmacsha384Cache;
   private Stack hmacsha512Cache;
   private Stack gssmicCache;
   private static AlgorithmFactory instance = null;
   /**
    * These are single bit flags; each URI_CHAR entry is the OR of the flags that apply to that
    * character, and the checks below test one bit with a mask.
    */
   private static final int UC_URIC = 1;
   private static final int UC_ALPHANUM = 2;
   private static final int UC_ALPHA = 4;
   private static final int UC_RESERVED = 8;
   private static final int UC_MARK = 16;
   private static final int UC_HEX = 32;
   /**
    * Indexed by char code. Every lookup below first makes sure the character is under 128, and
    * treats higher characters separately without reading the table.
    */
   private static final int[] URI_CHAR = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 8, 0, 8, 16, 16, 16, 16, 8, 8, 16, 16, 8, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 8, 8, 0, 8, 0, 8, 8, 38, 38, 38, 38, 38, 38, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0, 16, 0, 38, 38, 38, 38, 38, 38, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 16, 0};

   /**
    * Lazily creates the shared instance. The method is synchronized on the class, so concurrent
    * first calls still produce a single object.
    */
   public static synchronized AlgorithmFactory getInstance() {
      if (instance == null) {
         instance = new AlgorithmFactory();
      }

      return instance;
   }

   /**
    * Protected so that only subclasses and the getInstance factory create instances. It fills the
    * empty pools and the sets of supported URIs.
    */
   protected AlgorithmFactory() {
      this.supportedSignatures = new HashSet();
      this.supportedDigests = new HashSet();
      this.supportedDataEncryptions = new HashSet();
      this.supportedKeyEncryptions = new HashSet();
      this.shaCache = new Stack();
      this.sha256Cache = new Stack();
      this.sha384Cache = new Stack();
      this.sha512Cache = new Stack();
      this.dsasha1Cache = new Stack();
      this.dsasha256Cache = new Stack();
      this.ecdsasha1Cache = new Stack();
      this.ecdsasha256Cache = new Stack();
      this.ecdsasha384Cache = new Stack();
      this.ecdsasha512Cache = new Stack();
      this.rsasha1Cache = new Stack();
      this.rsasha256Cache = new Stack();
      this.rsasha384Cache = new Stack();
      this.rsasha512Cache = new Stack();
      this.hmacsha1Cache = new Stack();
      this.hmacsha256Cache = new Stack();
      this.hmacsha384Cache = new Stack();
      this.hmacsha512Cache = new Stack();
      this.gssmicCache = new Stack();
      this.builderCache = new Stack();
      // Fifteen signature URIs are registered: DSA, ECDSA, RSA and HMAC variants plus GSS_MIC.
      // Each one has a branch in getSignatureEngine.
      this.supportedSignatures.add("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
      this.supportedSignatures.add("http://www.w3.org/2009/xmldsig11#dsa-sha256");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
      this.supportedSignatures.add("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
      this.supportedSignatures.add("http://www.w3.org/2000/09/xmldsig#hmac-sha1");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
      this.supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
      this.supportedSignatures.add("http://schemas.xmlsoap.org/ws/2003/12/IETF-RFC2743#GSS_MIC");
      // Five digest URIs are registered; four of them are pooled, and MD5 is created fresh on
      // every request.
      this.supportedDigests.add("http://www.w3.org/2000/09/xmldsig#sha1");
      this.supportedDigests.add("http://www.w3.org/2001/04/xmlenc#sha256");
      this.supportedDigests.add("http://www.w3.org/2001/04/xmldsig-more#sha384");
      this.supportedDigests.add("http://www.w3.org/2001/04/xmlenc#sha512");
      this.supportedDigests.add("http://www.w3.org/2001/04/xmldsig-more#md5");
   }

   /**
    * With no digestProvider set, the lookup searches the installed providers in their default
    * order. Otherwise only the given Provider object is asked.
    */
   private MessageDigest getDigestInstance(String alg) throws NoSuchAlgorithmException {
      return this.digestProvider == null ? MessageDigest.getInstance(alg) : MessageDigest.getInstance(alg, this.digestProvider);
   }

   public Set getDigestAlgorithms() {
      return this.supportedDigests;
   }

   /**
    * Pops a pooled digest for the URI or creates one when the pool is empty. None of these digests
    * takes parameters, so any non-null params is rejected before the pool is touched. For example,
    * asking for the sha256 URI with an empty pool returns getDigestInstance("SHA256"); after
    * releaseMessageDigest with that URI, the next call returns the same object.
    */
   public MessageDigest getMessageDigest(String uri, AlgorithmParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
      if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(uri)) {
         if (params != null) {
            throw new InvalidAlgorithmParameterException("The parameter must be null.");
         } else {
            // The emptiness check and the pop share one lock, so two threads cannot both see one
            // remaining entry and both pop it.
            synchronized(this.shaCache) {
               if (!this.shaCache.isEmpty()) {
                  return (MessageDigest)this.shaCache.pop();
               } else {
                  return this.getDigestInstance("SHA");
               }
            }
         }
      } else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(uri)) {
         if (params != null) {
            throw new InvalidAlgorithmParameterException("The parameter must be null.");
         } else {
            synchronized(this.sha256Cache) {
               if (!this.sha256Cache.isEmpty()) {
                  return (MessageDigest)this.sha256Cache.pop();
               } else {
                  return this.getDigestInstance("SHA256");
               }
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#sha384".equals(uri)) {
         if (params != null) {
            throw new InvalidAlgorithmParameterException("The parameter must be null.");
         } else {
            synchronized(this.sha384Cache) {
               if (!this.sha384Cache.isEmpty()) {
                  return (MessageDigest)this.sha384Cache.pop();
               } else {
                  return this.getDigestInstance("SHA384");
               }
            }
         }
      } else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(uri)) {
         if (params != null) {
            throw new InvalidAlgorithmParameterException("The parameter must be null.");
         } else {
            synchronized(this.sha512Cache) {
               if (!this.sha512Cache.isEmpty()) {
                  return (MessageDigest)this.sha512Cache.pop();
               } else {
                  return this.getDigestInstance("SHA512");
               }
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#md5".equals(uri)) {
         if (params != null) {
            throw new InvalidAlgorithmParameterException("The parameter must be null.");
         } else {
            // MD5 has no pool, so every call builds a new digest.
            return this.getDigestInstance("MD5");
         }
      } else {
         // Any URI outside the five branches, including null, ends here.
         throw new NoSuchAlgorithmException("Internal error: " + uri);
      }
   }

   /**
    * Pushes the engine back exactly as it was given; a later getMessageDigest call with the same
    * URI returns it in that state. The push happens without taking the Stack's monitor, and the
    * engine is not checked against the URI.
    */
   public boolean releaseMessageDigest(String uri, MessageDigest engine) {
      if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(uri)) {
         this.shaCache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(uri)) {
         this.sha256Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#sha384".equals(uri)) {
         this.sha384Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(uri)) {
         this.sha512Cache.push(engine);
         return true;
      } else {
         // MD5 reports success, but the engine is not kept, because MD5 has no pool. Unknown URIs
         // return false.
         return "http://www.w3.org/2001/04/xmldsig-more#md5".equals(uri);
      }
   }

   /**
    * Returns the live set itself. Changes a caller makes to it change which URIs
    * unmarshalParameter and marshalParameter accept.
    */
   public Set getSignatureAlgorithms() {
      return this.supportedSignatures;
   }

   /**
    * Same pop-or-create pattern as getMessageDigest. HMAC engines get macProvider, the DSA, RSA
    * and ECDSA engines get signatureProvider, and GSS_MIC engines are built with no provider.
    */
   public SignatureEngine getSignatureEngine(String uri) throws NoSuchAlgorithmException {
      if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(uri)) {
         synchronized(this.dsasha1Cache) {
            if (!this.dsasha1Cache.isEmpty()) {
               return (SignatureEngine)this.dsasha1Cache.pop();
            } else {
               return new SignatureEngineDSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2009/xmldsig11#dsa-sha256".equals(uri)) {
         synchronized(this.dsasha256Cache) {
            if (!this.dsasha256Cache.isEmpty()) {
               return (SignatureEngine)this.dsasha256Cache.pop();
            } else {
               return new SignatureEngineDSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
         synchronized(this.rsasha1Cache) {
            if (!this.rsasha1Cache.isEmpty()) {
               return (SignatureEngine)this.rsasha1Cache.pop();
            } else {
               return new SignatureEngineRSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(uri)) {
         synchronized(this.rsasha256Cache) {
            if (!this.rsasha256Cache.isEmpty()) {
               return (SignatureEngine)this.rsasha256Cache.pop();
            } else {
               return new SignatureEngineRSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(uri)) {
         synchronized(this.rsasha384Cache) {
            if (!this.rsasha384Cache.isEmpty()) {
               return (SignatureEngine)this.rsasha384Cache.pop();
            } else {
               return new SignatureEngineRSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(uri)) {
         synchronized(this.rsasha512Cache) {
            if (!this.rsasha512Cache.isEmpty()) {
               return (SignatureEngine)this.rsasha512Cache.pop();
            } else {
               return new SignatureEngineRSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
         synchronized(this.hmacsha1Cache) {
            if (!this.hmacsha1Cache.isEmpty()) {
               return (SignatureEngine)this.hmacsha1Cache.pop();
            } else {
               return new SignatureEngineHMAC(uri, this.macProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256".equals(uri)) {
         synchronized(this.hmacsha256Cache) {
            if (!this.hmacsha256Cache.isEmpty()) {
               return (SignatureEngine)this.hmacsha256Cache.pop();
            } else {
               return new SignatureEngineHMAC(uri, this.macProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384".equals(uri)) {
         synchronized(this.hmacsha384Cache) {
            if (!this.hmacsha384Cache.isEmpty()) {
               return (SignatureEngine)this.hmacsha384Cache.pop();
            } else {
               return new SignatureEngineHMAC(uri, this.macProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512".equals(uri)) {
         synchronized(this.hmacsha512Cache) {
            if (!this.hmacsha512Cache.isEmpty()) {
               return (SignatureEngine)this.hmacsha512Cache.pop();
            } else {
               return new SignatureEngineHMAC(uri, this.macProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1".equals(uri)) {
         synchronized(this.ecdsasha1Cache) {
            if (!this.ecdsasha1Cache.isEmpty()) {
               return (SignatureEngine)this.ecdsasha1Cache.pop();
            } else {
               return new SignatureEngineECDSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256".equals(uri)) {
         synchronized(this.ecdsasha256Cache) {
            if (!this.ecdsasha256Cache.isEmpty()) {
               return (SignatureEngine)this.ecdsasha256Cache.pop();
            } else {
               return new SignatureEngineECDSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384".equals(uri)) {
         synchronized(this.ecdsasha384Cache) {
            if (!this.ecdsasha384Cache.isEmpty()) {
               return (SignatureEngine)this.ecdsasha384Cache.pop();
            } else {
               return new SignatureEngineECDSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512".equals(uri)) {
         synchronized(this.ecdsasha512Cache) {
            if (!this.ecdsasha512Cache.isEmpty()) {
               return (SignatureEngine)this.ecdsasha512Cache.pop();
            } else {
               return new SignatureEngineECDSA(uri, this.signatureProvider);
            }
         }
      } else if ("http://schemas.xmlsoap.org/ws/2003/12/IETF-RFC2743#GSS_MIC".equals(uri)) {
         synchronized(this.gssmicCache) {
            if (!this.gssmicCache.isEmpty()) {
               return (SignatureEngine)this.gssmicCache.pop();
            } else {
               return new SignatureEngineGSSMIC();
            }
         }
      } else {
         throw new NoSuchAlgorithmException("Internal error: " + uri);
      }
   }

   /**
    * The pool is chosen from the engine's own getURI, so a null engine causes a
    * NullPointerException. A URI with no branch here, such as GSS_MIC, makes the method return
    * false without keeping the engine.
    */
   public boolean releaseSignatureEngine(SignatureEngine engine) {
      String uri = engine.getURI();
      if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(uri)) {
         this.dsasha1Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2009/xmldsig11#dsa-sha256".equals(uri)) {
         this.dsasha256Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
         this.rsasha1Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(uri)) {
         this.rsasha256Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(uri)) {
         this.rsasha384Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(uri)) {
         this.rsasha512Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1".equals(uri)) {
         this.ecdsasha1Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256".equals(uri)) {
         this.ecdsasha256Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384".equals(uri)) {
         this.ecdsasha384Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512".equals(uri)) {
         this.ecdsasha512Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
         this.hmacsha1Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256".equals(uri)) {
         this.hmacsha256Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384".equals(uri)) {
         this.hmacsha384Cache.push(engine);
         return true;
      } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512".equals(uri)) {
         this.hmacsha512Cache.push(engine);
         return true;
      } else {
         return false;
      }
   }

   public Set getDataEncryptionAlgorithms() {
      return this.supportedDataEncryptions;
   }

   /**
    * Always throws, with the requested URI as the message.
    */
   public EncryptionEngine getEncryptionEngine(String uri) throws NoSuchAlgorithmException {
      throw new NoSuchAlgorithmException(uri);
   }

   public boolean releaseEncryptionEngine(EncryptionEngine engine) {
      return false;
   }

   public Set getKeyEncryptionAlgorithms() {
      return this.supportedKeyEncryptions;
   }

   /**
    * Always throws, with the name rather than the URI as the message.
    */
   public KeyGenerationEngine getKeyGenerationEngine(String name, String uri) throws NoSuchAlgorithmException {
      throw new NoSuchAlgorithmException(name);
   }

   public boolean releaseKeyGenerationEngine(KeyGenerationEngine engine) {
      return false;
   }

   /**
    * Only the hmac-sha1 URI reads the element's children. Any other known signature or digest URI
    * returns null without looking at them, and an unknown URI throws NoSuchAlgorithmException.
    * With hmac-sha1, having no significant child also yields null.
    */
   public AlgorithmParameterSpec unmarshalParameter(String uri, Element element) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
      if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
         Node param = null;

         // Nodes that isIgnorableNode2 accepts are skipped. Any other non-element child is an
         // error, and so is a second element child, so at most one parameter element gets through.
         for(Node child = DOMUtil.getFirstChild2(element); child != null; child = DOMUtil.getNextSibling2(child)) {
            if (!Unmarshalling.isIgnorableNode2(child)) {
               if (child.getNodeType() != Node.ELEMENT_NODE) {
                  throw new InvalidAlgorithmParameterException("HMAC-SHA1 does not suport specified parameter element: " + child.getNodeName());
               }

               if (param != null) {
                  throw new InvalidAlgorithmParameterException("HMAC-SHA1 does not suport specified parameter parameter element: " + child.getNodeName());
               }

               param = child;
            }
         }

         HMACParameterSpec params = null;
         if (param != null) {
            int outputLength;
            // The child must match both the namespace and the local name. An element with a
            // different prefix but the same namespace still matches.
            if ("http://www.w3.org/2000/09/xmldsig#".equals(param.getNamespaceURI()) && "HMACOutputLength".equals(param.getLocalName())) {
               try {
                  // A text value that Integer.parseInt rejects, or a failure while reading the
                  // text, is reported as InvalidAlgorithmParameterException carrying the original
                  // message.
                  outputLength = Integer.parseInt(Unmarshalling.getStringValue(param));
               } catch (MarshalException e) {
                  throw new InvalidAlgorithmParameterException(e.getMessage());
               } catch (NumberFormatException e) {
                  throw new InvalidAlgorithmParameterException(e.getMessage());
               }

               params = new HMACParameterSpec(outputLength);
               return params;
            }

            throw new InvalidAlgorithmParameterException("The parameter must be {http://www.w3.org/2000/09/xmldsig#, HMACOutputLength}: " + param.getNodeName());
         }

         return params;
      } else if (!this.supportedSignatures.contains(uri) && !this.supportedDigests.contains(uri)) {
         throw new NoSuchAlgorithmException(uri);
      } else {
         return null;
      }
   }

   /**
    * Returns null for every URI and map.
    */
   public AlgorithmParameterSpec convertParameter(String uri, Map params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
      return null;
   }

   /**
    * The public form passes a null context, so the element is created through the static
    * Marshalling helper and no indentation is added.
    */
   public void marshalParameter(String uri, AlgorithmParameterSpec params, Element parent) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
      this.marshalParameter(uri, params, parent, null);
   }

   /**
    * Only hmac-sha1 writes a child. A null params writes nothing, and any other spec type fails
    * the cast with a ClassCastException. For the other known URIs a non-null params is rejected,
    * and unknown URIs throw NoSuchAlgorithmException even when params is null.
    */
   void marshalParameter(String uri, AlgorithmParameterSpec params, Element parent, Marshalling context) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
      if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
         if (params == null) {
            return;
         }

         // The text node must come from the parent's document so that it can be appended into that
         // tree.
         Document doc = parent.getOwnerDocument();
         int outputLength = ((HMACParameterSpec)params).getOutputLength();
         Element hmacParam;
         if (context != null) {
            hmacParam = context.createElement("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength", false);
         } else {
            hmacParam = Marshalling.createElement(null, doc, "http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength", false);
         }

         // For a spec with output length 128, the element ends up holding the text "128".
         Text textVal = doc.createTextNode(Integer.toString(outputLength));
         hmacParam.appendChild(textVal);
         // The context's level is raised and indent is called before the append. After the append
         // it is lowered and indent is called again, so the two indent calls run at different
         // levels on either side of the new child.
         if (context != null) {
            context.increment();
            context.indent(parent);
         }

         parent.appendChild(hmacParam);
         if (context != null) {
            context.decrement();
            context.indent(parent);
         }
      } else if (this.supportedSignatures.contains(uri) || this.supportedDigests.contains(uri)) {
         if (params != null) {
            throw new InvalidAlgorithmParameterException("The algorithm '" + uri + "' does not support any AlgorithmParameterSpec.");
         }
      } else {
         throw new NoSuchAlgorithmException(uri);
      }

   }

   /**
    * Picks the key factory from the spec's class and creates it on first use, with keyProvider
    * when that is set. The factory is kept for later calls, and the method is synchronized because
    * the factories are shared. A spec that is not DSA, RSA or EC raises IllegalArgumentException,
    * and a null spec fails at its getClass call with a NullPointerException.
    */
   public synchronized PublicKey generatePublic(KeySpec keyspec) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
      KeyFactory factory;
      if (keyspec instanceof DSAPublicKeySpec) {
         if (this.dsaFactory == null) {
            this.dsaFactory = this.keyProvider == null ? KeyFactory.getInstance("DSA") : KeyFactory.getInstance("DSA", this.keyProvider);
         }

         factory = this.dsaFactory;
      } else if (keyspec instanceof RSAPublicKeySpec) {
         if (this.rsaFactory == null) {
            this.rsaFactory = this.keyProvider == null ? KeyFactory.getInstance("RSA") : KeyFactory.getInstance("RSA", this.keyProvider);
         }

         factory = this.rsaFactory;
      } else {
         if (!(keyspec instanceof ECPublicKeySpec)) {
            throw new IllegalArgumentException("Internal Error: unknown class: " + keyspec.getClass().getName());
         }

         if (this.ecFactory == null) {
            this.ecFactory = this.keyProvider == null ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("EC", this.keyProvider);
         }

         factory = this.ecFactory;
      }

      return factory.generatePublic(keyspec);
   }

   /**
    * Shares one lazily created X.509 CertificateFactory with generateCRL; both methods lock the
    * instance, so the factory is used by one thread at a time.
    */
   public synchronized Certificate generateCertificate(InputStream is) throws CertificateException, NoSuchProviderException {
      if (this.certFactory == null) {
         this.certFactory = this.certProvider == null ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", this.certProvider);
      }

      return this.certFactory.generateCertificate(is);
   }

   /**
    * Uses the same certFactory as generateCertificate, so whichever method runs first creates it.
    */
   public synchronized CRL generateCRL(InputStream is) throws CertificateException, NoSuchProviderException, CRLException {
      if (this.certFactory == null) {
         this.certFactory = this.certProvider == null ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", this.certProvider);
      }

      return this.certFactory.generateCRL(is);
   }

   /**
    * Builds the factory once and keeps it for the lifetime of this object. The settings are
    * applied only on that first call.
    */
   private synchronized DocumentBuilderFactory getBuilderFactory() {
      if (this.builderFactory != null) {
         return this.builderFactory;
      } else {
         this.builderFactory = DocumentBuilderFactory.newInstance();
         this.builderFactory.setNamespaceAware(true);
         this.builderFactory.setExpandEntityReferences(true);

         // Keep external entities out of parsed documents
         try {
            // A parser that does not support one of these features throws
            // ParserConfigurationException. It is ignored, and the factory is still returned.
            this.builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (ParserConfigurationException e) {
         }

         try {
            // A parser that does not know this attribute throws IllegalArgumentException, which is
            // ignored so that other parsers still work.
            this.builderFactory.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
         } catch (IllegalArgumentException e) {
         }

         return this.builderFactory;
      }
   }

   /**
    * Only the pop runs under the builderCache lock. When the pool is empty, a new builder is made
    * outside the lock from the shared factory.
    */
   public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
      synchronized(this.builderCache) {
         if (!this.builderCache.isEmpty()) {
            return (DocumentBuilder)this.builderCache.pop();
         }
      }

      return this.getBuilderFactory().newDocumentBuilder();
   }

   /**
    * The push does not take the builderCache monitor, and it does not reset the builder.
    */
   public void releaseDocumentBuilder(DocumentBuilder builder) {
      this.builderCache.push(builder);
   }

   /**
    * The builder goes back to the pool only when parse returns normally. If parse throws, the
    * builder is dropped, and a later call creates a new one.
    */
   public Document parse(String uri) throws ParserConfigurationException, SAXException, IOException {
      DocumentBuilder builder = this.getDocumentBuilder();
      Document doc = builder.parse(uri);
      this.releaseDocumentBuilder(builder);
      return doc;
   }

   public Document parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
      DocumentBuilder builder = this.getDocumentBuilder();
      Document doc = builder.parse(is);
      this.releaseDocumentBuilder(builder);
      return doc;
   }

   /**
    * Delegates with debug off, so nothing is printed.
    */
   public boolean checkURI(String uri) {
      return checkURI(uri, false);
   }

   public static boolean checkURI(String uri, boolean debug) {
      int index = 0;
      int len = uri.length();
      boolean schemaFound = false;
      boolean absolute = false;
      if (debug) {
         System.err.println("Whole URI: '" + uri + "'");
      }

      // A scheme is found only when a ':' comes before any '/', '?' or '#'. Its presence changes
      // how checkUriPath reads the path.
      int value = lookupUriSchema(uri, index);
      if (value >= 0) {
         if (debug) {
            System.err.println("<schema>: " + uri.substring(index, value));
         }

         if (!checkUriSchema(uri, index, value, debug)) {
            return false;
         }

         index = value;
         schemaFound = true;
      }

      // A "//" authority makes the URI absolute. checkUriPath then allows an empty path after a
      // scheme.
      value = lookupUriAuthority(uri, index);
      if (value >= 0) {
         if (debug) {
            System.err.println("<authority>: " + uri.substring(index, value));
         }

         if (!checkUriAuthority(uri, index, value, debug)) {
            return false;
         }

         index = value;
         absolute = true;
      }

      // lookupUriPath never returns -1; it returns index itself for an empty path, so checkUriPath
      // runs on every URI.
      value = lookupUriPath(uri, index);
      if (value >= 0) {
         if (debug) {
            System.err.println("<path>: " + uri.substring(index, value));
         }

         if (!checkUriPath(uri, index, value, schemaFound, absolute, debug)) {
            return false;
         }

         index = value;
      }

      value = lookupUriQuery(uri, index);
      if (value >= 0) {
         if (debug) {
            System.err.println("<query>: " + uri.substring(index, value));
         }

         if (!checkUriQuery(uri, index, value, debug)) {
            return false;
         }

         index = value;
      }

      value = lookupUriFragment(uri, index);
      if (value >= 0) {
         if (debug) {
            System.err.println("<fragment>: " + uri.substring(index, value));
         }

         if (!checkUriFragment(uri, index, value, debug)) {
            return false;
         }

         index = value;
      }

      if (index != len) {
         if (debug) {
            System.err.println("URI parsing failed: " + uri.substring(index));
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns the index just past the first ':' when the first character is not ':', '/', '?' or
    * '#' and no '/', '?' or '#' comes before that ':'. For example, "urn:x" gives 4 and "C:/p"
    * gives 2, while "/a:b" and "a/b:c" give -1.
    */
   private static int lookupUriSchema(String uri, int start) {
      int len = uri.length();
      if (start >= len) {
         return -1;
      } else {
         char ch = uri.charAt(start);
         if (ch != ':' && ch != '/' && ch != '?' && ch != '#') {
            ++start;

            while(start < len) {
               ch = uri.charAt(start++);
               if (ch == ':') {
                  return start;
               }

               if (ch == '/' || ch == '?' || ch == '#') {
                  return -1;
               }
            }

            return -1;
         } else {
            return -1;
         }
      }
   }

   /**
    * Requires at least two characters, both '/', at start. It returns the index of the next '/',
    * '?' or '#', or the length. From 0 in "//host/a" it returns 6; in "//host" it returns 6 as the
    * length.
    */
   private static int lookupUriAuthority(String uri, int start) {
      int len = uri.length();
      if (start + 1 >= len) {
         return -1;
      } else if (uri.charAt(start++) != '/') {
         return -1;
      } else if (uri.charAt(start++) != '/') {
         return -1;
      } else {
         while(start < len) {
            char ch = uri.charAt(start);
            if (ch == '/' || ch == '?' || ch == '#') {
               return start;
            }

            ++start;
         }

         return start;
      }
   }

   /**
    * Returns the index of the first '?' or '#' from start, or the length when there is none.
    */
   private static int lookupUriPath(String uri, int start) {
      int len = uri.length();

      while(start < len) {
         char ch = uri.charAt(start);
         if (ch == '?' || ch == '#') {
            return start;
         }

         ++start;
      }

      return start;
   }

   /**
    * The returned end includes the leading '?' and stops before any '#'. For "?b#c" from 0 it
    * returns 2.
    */
   private static int lookupUriQuery(String uri, int start) {
      int len = uri.length();
      if (start >= len) {
         return -1;
      } else if (uri.charAt(start++) != '?') {
         return -1;
      } else {
         while(start < len) {
            if (uri.charAt(start) == '#') {
               return start;
            }

            ++start;
         }

         return start;
      }
   }

   /**
    * A fragment always runs to the end of the string, so the returned value is the length.
    */
   private static int lookupUriFragment(String uri, int start) {
      int len = uri.length();
      if (start >= len) {
         return -1;
      } else if (uri.charAt(start++) != '#') {
         return -1;
      } else {
         return len;
      }
   }

   /**
    * end arrives just past the ':', so it is reduced by one to leave the colon out. The first
    * character must carry UC_ALPHA. The rest may be alphanumeric or '+', '-' or '.'.
    */
   private static boolean checkUriSchema(String uri, int start, int end, boolean debug) {
      char ch = uri.charAt(start++);
      if (!isAlpha(ch)) {
         if (debug) {
            System.err.println("<schema> must start with <alpha>: " + ch);
         }

         return false;
      }

      --end;

      while(start < end) {
         ch = uri.charAt(start++);
         if (!isAlphanum(ch) && ch != '+' && ch != '-' && ch != '.') {
            if (debug) {
               System.err.println("Invalid <schema> character: " + ch);
            }

            return false;
         }
      }

      return true;
   }

   private static boolean checkUriAuthority(String uri, int start, int end, boolean debug) {
      // Skips the leading "//" that lookupUriAuthority required. After that, the only failure is a
      // '%' that does not start a valid escape; other characters are not checked against the
      // table.
      start += 2;

      while(start < end) {
         if (isEscaped(uri, start, end)) {
            start += 3;
         } else {
            char ch = uri.charAt(start++);
            if (ch == '%') {
               if (debug) {
                  System.err.println("Broken %-escape");
               }

               return false;
            }
         }
      }

      return true;
   }

   private static boolean checkUriPath(String uri, int start, int end, boolean schema, boolean authority, boolean debug) {
      if (schema) {
         if (start >= end) {
            return authority;
         }

         char ch = uri.charAt(start++);
         if (ch != '/') {
            while(true) {
               if (start >= end) {
                  return true;
               }

               if (isEscaped(uri, start, end)) {
                  start += 3;
               } else {
                  ch = uri.charAt(start++);
                  if (!isNonEscapedUric(ch)) {
                     break;
                  }
               }
            }

            if (debug) {
               System.err.println("Invalid <opaque_part> character: " + ch);
            }

            return false;
         }
      } else if (start < end && uri.charAt(start) == ':') {
         if (debug) {
            System.err.println("Invalid <abs_path> or <rel_path>: " + uri.substring(start, end));
         }

         return false;
      }

      // Escapes are stepped over three characters at a time. Characters at or above 128 fail here,
      // unlike in the query and fragment checks, and every other character needs the alphanumeric,
      // mark or reserved bit. A failure caused by a character at or above 128 prints nothing, even
      // in debug mode.
      while(true) {
         if (start < end) {
            if (isEscaped(uri, start, end)) {
               start += 3;
               continue;
            }

            char ch = uri.charAt(start++);
            if (ch < 128) {
               int mask = URI_CHAR[ch];
               if ((mask & UC_ALPHANUM) != 0 || (mask & UC_MARK) != 0 || (mask & UC_RESERVED) != 0) {
                  continue;
               }

               if (debug) {
                  System.err.println("Invalid path character: " + ch);
               }

               return false;
            }

            return false;
         }

         return true;
      }
   }

   private static boolean checkUriQuery(String uri, int start, int end, boolean debug) {
      // Steps over the '?' that lookupUriQuery left at the start.
      ++start;

      while(true) {
         if (start < end) {
            if (isEscaped(uri, start, end)) {
               start += 3;
               continue;
            }

            char ch = uri.charAt(start++);
            // isNonEscapedUric accepts every character at or above 128, so non-ASCII text passes
            // in a query.
            if (isNonEscapedUric(ch)) {
               continue;
            }

            if (debug) {
               System.err.println("Invalid <query> character: " + ch);
            }

            return false;
         }

         return true;
      }
   }

   private static boolean checkUriFragment(String uri, int start, int end, boolean debug) {
      // Steps over the '#' that lookupUriFragment left at the start.
      ++start;

      while(true) {
         if (start < end) {
            if (isEscaped(uri, start, end)) {
               start += 3;
               continue;
            }

            char ch = uri.charAt(start++);
            // Same character rule as the query: escapes, and characters accepted by
            // isNonEscapedUric.
            if (isNonEscapedUric(ch)) {
               continue;
            }

            if (debug) {
               System.err.println("Invalid <fragment> character: " + ch);
            }

            return false;
         }

         return true;
      }
   }

   /**
    * Characters outside the table's range are never treated as letters.
    */
   private static boolean isAlpha(char ch) {
      if (ch >= 128) {
         return false;
      } else {
         int mask = URI_CHAR[ch];
         return (mask & UC_ALPHA) != 0;
      }
   }

   private static boolean isAlphanum(char ch) {
      if (ch >= 128) {
         return false;
      } else {
         int mask = URI_CHAR[ch];
         return (mask & UC_ALPHANUM) != 0;
      }
   }

   /**
    * Unlike the other helpers, this returns true for every character at or above 128.
    */
   private static boolean isNonEscapedUric(char ch) {
      if (ch >= 128) {
         return true;
      } else {
         int mask = URI_CHAR[ch];
         return (mask & UC_RESERVED) != 0 || (mask & UC_ALPHANUM) != 0 || (mask & UC_MARK) != 0;
      }
   }

   /**
    * Here len is the exclusive end of the component being checked, not the string length. An
    * escape therefore counts only when '%' and both following characters lie before it and both of
    * those characters carry UC_HEX. A trailing "%" or a '%' with one following character is never
    * an escape.
    */
   private static boolean isEscaped(String str, int offset, int len) {
      if (offset >= len) {
         return false;
      } else if (str.charAt(offset++) != '%') {
         return false;
      } else if (offset >= len) {
         return false;
      } else if (str.charAt(offset) >= 128 || (URI_CHAR[str.charAt(offset++)] & UC_HEX) == 0) {
         return false;
      } else {
         return offset < len && str.charAt(offset) < 128 && (URI_CHAR[str.charAt(offset)] & UC_HEX) != 0;
      }
   }

   /**
    * Accepts exactly eight bytes; a null array causes a NullPointerException at length.
    */
   public boolean checkPGPKeyId(byte[] kid) {
      return kid.length == 8;
   }

   /**
    * Checks that the packet's declared body length plus its header length equals the array length.
    * It never returns false: it returns true or throws IllegalArgumentException. Length forms it
    * does not measure are accepted without a check.
    */
   public boolean checkPGPKeyPacket(byte[] kp) throws IllegalArgumentException {
      if (kp == null) {
         throw new IllegalArgumentException("Null PGP key packet");
      } else {
         int kplen = kp.length;
         if (kplen < 1) {
            throw new IllegalArgumentException("PGP key packet is too short.");
         } else {
            // Masking with 255 turns the signed byte into 0..255 so that the bit tests work on the
            // unsigned value.
            int ptag = kp[0] & 255;
            if ((ptag & 128) == 0) {
               throw new IllegalArgumentException("Bit 7 of PTag octet should be 1.");
            } else {
               int lengthType;
               // With bit 6 clear, the low two bits select the length form (0 to 3). With bit 6
               // set, the value 4 chooses the one-byte-led length form handled in case 4.
               if ((ptag & 64) == 0) {
                  lengthType = ptag & 3;
               } else {
                  lengthType = 4;
               }

               long bodylen;
               switch (lengthType) {
                  case 0:
                     if (kplen < 2) {
                        throw new IllegalArgumentException("PGP key packet is too short.  Two octets are required.");
                     }

                     // One length byte follows the tag byte. For example, kp[1] = 10 requires a
                     // 12-byte array.
                     bodylen = kp[1] & 255;
                     if (kplen != 2L + bodylen) {
                        throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (2L + bodylen));
                     }
                     break;
                  case 1:
                     if (kplen < 3) {
                        throw new IllegalArgumentException("PGP key packet is too short.  Four octets are required.");
                     }

                     // Two length bytes, high byte first. For example, 0x01 0x00 gives 256, so the
                     // array must hold 259 bytes.
                     bodylen = (kp[1] & 255) << 8 | kp[2] & 255;
                     if (kplen != 3L + bodylen) {
                        throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (3L + bodylen));
                     }
                     break;
                  case 2:
                     if (kplen < 5) {
                        throw new IllegalArgumentException("PGP key packet is too short.  Six octets are required.");
                     }

                     // Masking the first shifted byte with a long keeps the result non-negative. A
                     // first byte of 0xFF gives 4278190080, so the comparison with the int length
                     // simply fails and never sees a negative value. For example, bytes 0, 0, 1, 0
                     // give 256, and the array must hold 261 bytes.
                     bodylen = kp[1] << 24 & 0xFF000000L | (kp[2] & 255) << 16 | (kp[3] & 255) << 8 | kp[4] & 255;
                     if (kplen != 5L + bodylen) {
                        throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (5L + bodylen));
                     }
                     break;
                  case 3:
                  // Length form 3 is accepted with no length check. lengthType is always between 0
                  // and 4, so default is only a label.
                  default:
                     break;
                  case 4:
                     if (kplen < 2) {
                        throw new IllegalArgumentException("PGP key packet is too short.  Two octets are required.");
                     }

                     bodylen = kp[1] & 255;
                     // A first length byte of 255 means the next four bytes carry the length, high
                     // byte first, and the header is six bytes in total.
                     if (bodylen == 255L) {
                        if (kplen < 6) {
                           throw new IllegalArgumentException("PGP key packet is too short.  Six octets are required.");
                        }

                        bodylen = kp[2] << 24 & 0xFF000000L | (kp[3] & 255) << 16 | (kp[4] & 255) << 8 | kp[5] & 255;
                        if (kplen != 6L + bodylen) {
                           throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (6L + bodylen));
                        }
                        break;
                     }

                     // First bytes from 224 to 254 are accepted without any length check.
                     if (bodylen >= 224L) {
                        break;
                     }

                     if (bodylen >= 192L) {
                        if (kplen < 3) {
                           throw new IllegalArgumentException("PGP key packet is too short.  Three octets are required.");
                        }

                        // Two-byte form for first bytes 192 to 223: for example, 200 and 10 give
                        // ((200 - 192) << 8) + 10 + 192 = 2250, so the array must hold 2253 bytes.
                        bodylen = (bodylen - 192L << 8) + (kp[2] & 255) + 192L;
                        if (kplen != 3L + bodylen) {
                           throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (3L + bodylen));
                        }
                     } else if (kplen != 2L + bodylen) {
                        throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (2L + bodylen));
                     }
               }

               return true;
            }
         }
      }
   }
}
