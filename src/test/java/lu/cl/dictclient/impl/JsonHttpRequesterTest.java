/*
 * Starts a JDK HttpServer on a free loopback port that answers every /api/json/ request with a
 * UTF-8 reply holding "café". It checks that both a plain GET and a batch POST through
 * JsonHttpRequester return the é intact.
 */
package lu.cl.dictclient.impl;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import lu.general.json.JObject;

import com.sun.net.httpserver.HttpServer;

public class JsonHttpRequesterTest
{
	@Test
	public void readsRepliesAsUtf8WhateverThePlatformCharset() throws Exception
	{
		// The stand-in escapes all non-ASCII text, so this server sends it as plain UTF-8 bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/json/", exchange -> {
			// A batch post gets its reply wrapped under the command's name.
			String reply = "{\"success\":\"caf\u00e9\"}";
			// The batch reply is a one-entry array keyed by the command name "get".
			if (exchange.getRequestMethod().equals("POST")) reply = "{\"success\":[{\"get\":" + reply + "}]}";
			// Encoded explicitly as UTF-8, so é is sent as two raw bytes rather than an escape.
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count, which is one more than the character count because of
			// é.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			JsonHttpRequester requester = new JsonHttpRequester("localhost", server.getAddress().getPort(), "/api/json/", false);
			// The reply's value is the bare string found under "success".
			assertEquals("caf\u00e9", requester.get("version").value);
			JsonHttpRequesterBatchResponse batch = requester.postBatch("batch", "sid",
					new KVPJObject[] { new KVPJObject("get", new JObject()) });
			assertEquals("caf\u00e9", batch.responses[0].getValue().value);
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
