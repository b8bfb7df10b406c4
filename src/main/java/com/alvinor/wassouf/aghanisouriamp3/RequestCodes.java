package com.alvinor.wassouf.aghanisouriamp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, each one once per process.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	static int next() {
		// The first code is 1001; being atomic, concurrent callers never get the same code.
		return lastCode.incrementAndGet();
	}
}
