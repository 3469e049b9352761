/*
 * Checks three IDL helpers against a running ORB. Each value goes into an Any and comes back out.
 * Each type code must be an alias that carries the helper's id. Values written in order to one ORB
 * output stream must read back in the same order. The ORB is created once for the class and
 * destroyed after all tests.
 */
package com.ibm.org.omg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.org.omg.CORBA.IdentifierHelper;
import com.ibm.org.omg.SendingContext.CodeBasePackage.URLHelper;
import com.ibm.org.omg.SendingContext.CodeBasePackage.URLSeqHelper;

/** The IDL helpers marshal their values on a running ORB. */
class IdlHelpersTest {

	static final ORB orb = ORB.init(new String[0], null);

	@AfterAll
	static void shutdown() {
		orb.destroy();
	}

	/**
	 * Each helper's type must be an alias whose repository id equals what the helper's id()
	 * returns.
	 */
	static void assertAlias(TypeCode tc, String id) throws Exception {
		assertEquals(TCKind.tk_alias, tc.kind());
		assertEquals(id, tc.id());
	}

	@Test
	void valuesRoundTripThroughAnAnyAndAStream() throws Exception {
		Any any = orb.create_any();
		IdentifierHelper.insert(any, "op_name");
		assertEquals("op_name", IdentifierHelper.extract(any));
		assertAlias(IdentifierHelper.type(), IdentifierHelper.id());
		// Identifier aliases a plain string.
		assertEquals(TCKind.tk_string, IdentifierHelper.type().content_type().kind());

		any = orb.create_any();
		URLHelper.insert(any, "http://127.0.0.1/codebase");
		assertEquals("http://127.0.0.1/codebase", URLHelper.extract(any));
		assertAlias(URLHelper.type(), URLHelper.id());

		// The empty element checks that zero-length strings survive marshalling.
		String[] urls = { "file:/a.jar", "http://127.0.0.1/b.jar", "" };
		any = orb.create_any();
		URLSeqHelper.insert(any, urls);
		assertArrayEquals(urls, URLSeqHelper.extract(any));
		assertAlias(URLSeqHelper.type(), URLSeqHelper.id());
		assertEquals(TCKind.tk_sequence, URLSeqHelper.type().content_type().kind());
		// The sequence's element type is itself the URL alias, not a bare string.
		assertAlias(URLSeqHelper.type().content_type().content_type(), URLHelper.id());

		OutputStream out = orb.create_output_stream();
		IdentifierHelper.write(out, "id");
		URLHelper.write(out, "url");
		URLSeqHelper.write(out, urls);
		// An empty sequence goes last and must read back with length 0; the reads must follow the
		// write order exactly, because the stream carries values one after another.
		URLSeqHelper.write(out, new String[0]);
		org.omg.CORBA.portable.InputStream in = out.create_input_stream();
		assertEquals("id", IdentifierHelper.read(in));
		assertEquals("url", URLHelper.read(in));
		assertArrayEquals(urls, URLSeqHelper.read(in));
		assertEquals(0, URLSeqHelper.read(in).length);
	}
}
