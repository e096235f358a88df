/*
 * Checks ApiResponseParser.parse: it returns null, which the test names a connection error, unless
 * the body is JSON carrying both a code and messages, and then it gives that code and the messages
 * text.
 */
package com.solnovik.toreba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseParserTest {

	@Test
	public void noBodyOrNoCodeOrMessagesIsAConnectionError() {
		assertNull(ApiResponseParser.parse(null));
		// A non-JSON body, such as an HTML gateway page, also gives null rather than throwing.
		assertNull(ApiResponseParser.parse("<html>502 Bad Gateway</html>"));
		assertNull(ApiResponseParser.parse("{\"messages\":\"\"}"));
		// A code alone is not enough; messages must be present too.
		assertNull(ApiResponseParser.parse("{\"code\":0}"));
		ApiResponseParser.ApiResult refused = ApiResponseParser.parse("{\"code\":2,\"messages\":\"Wrong password.\"}");
		assertEquals(2, refused.code);
		assertEquals("Wrong password.", refused.message);
	}
}
