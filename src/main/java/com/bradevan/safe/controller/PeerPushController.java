/*
 * Decodes the URL-safe Base64 "cid" path segment to text with the platform default charset, then
 * passes it with the raw request body to PushSender.sendPushMsg. The endpoint returns nothing.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.utils.PushSender;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/peer")
public class PeerPushController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PeerPushController.class);
	
	@RequestMapping(value="/push/{cid}",method=RequestMethod.POST)
	public void push(@RequestBody String requestBody,@PathVariable("cid") String cid) {
		// Any failure, including a cid that is not valid Base64, is only logged, so the caller
		// gets the same empty response whether or not the push went out.
		try {
			byte[] decodedBytes = Base64.getUrlDecoder().decode(cid);
			String decoded = new String(decodedBytes);
			PushSender.sendPushMsg(decoded, requestBody);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

}
