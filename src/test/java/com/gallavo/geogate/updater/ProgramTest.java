/*
 * Tests three parts of the updater program: the argument check in main, the bit-flag test and an
 * executor that runs one task at a time.
 */
package com.gallavo.geogate.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProgramTest {

	@Test
	public void startWithoutHostFails() throws Throwable {
		try {
			// Port and target are given but no host, so main must reject the arguments with
			// exactly this message.
			Program.main(new String[] { "/p", "2121", "/t", "run.sh" });
			fail("no host accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("host must be defined.", e.getMessage());
		}
	}

	@Test
	public void flagSetNeedsEveryBitOfTheFlag() {
		// 0b1011 & 0b0011 is 0b0011, with every flag bit set; 0b1001 & 0b0011 is 0b0001, with one
		// bit missing.
		assertTrue(BitOpUtil.flagSet(0b1011, 0b0011));
		assertFalse(BitOpUtil.flagSet(0b1001, 0b0011));
	}

	@Test
	public void exclusiveExecutorRunsOneTaskAndDropsTheOldestWaiting() throws Exception {
		ExclusiveThreadPoolExecutor executor = new ExclusiveThreadPoolExecutor();
		assertTrue(executor.isIdle());
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		executor.execute(() -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				return;
			}
			ran.add("running");
		});
		// Waiting for the first task to start makes sure the next two queue behind a running task
		// instead of starting at once.
		started.await();
		executor.execute(() -> ran.add("oldest waiting"));
		executor.execute(() -> ran.add("newest"));
		assertFalse(executor.isIdle());
		release.countDown();
		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		// Of the two queued tasks only the last one submitted ran, so the oldest waiting task was
		// dropped.
		assertEquals(List.of("running", "newest"), ran);
		assertTrue(executor.isIdle());
	}
}
