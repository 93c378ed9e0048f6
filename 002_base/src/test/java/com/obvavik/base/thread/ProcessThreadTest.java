package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.db.model.Group;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A process thread runs, reports its progress and can be cancelled.
 */
public class ProcessThreadTest {

  /**
   * Counts to the given total, waiting for a go after the first step.
   */
  static final class Counter extends ProcessThread {
    final CountDownLatch firstStep = new CountDownLatch(1);
    final CountDownLatch go = new CountDownLatch(1);
    final int total;
    volatile int current = 0;

    Counter(int total) {
      super("jsmith", "Counting", new Group("acme"));
      this.total = total;
    }

    @Override
    public void process() {
      for (int i = 0; i < this.total; i++) {
        this.current++;
        updateStatus(ProcessStage.Status.INPROGRESS, "Counted " + this.current);
        if (i == 0) {
          this.firstStep.countDown();
          try {
            this.go.await(5, TimeUnit.SECONDS);
          } catch (InterruptedException ex) {
            return;
          }
        }
        if (wasCancelled()) return;
      }
      complete("Counted to " + this.total);
    }

    @Override
    public void writeThreadElements(com.obvavik.base.serial.OutputPrinter out) {
      out.startObject("progress");
      out.field("total", this.total);
      out.field("current", this.current);
      out.endObject();
    }
  }

  @Test
  void runsAndReportsProgress() throws InterruptedException {
    Counter counter = new Counter(3);
    assertEquals("Counting", counter.getName());
    counter.start();
    assertTrue(counter.firstStep.await(5, TimeUnit.SECONDS));
    JSONOutputPrinter json = new JSONOutputPrinter();
    counter.print(json);
    assertTrue(json.toString().contains("\"status\":\"inprogress\""), json.toString());
    assertTrue(json.toString().contains("\"current\":1"), json.toString());
    counter.go.countDown();
    counter.join(5000);
    assertEquals(ProcessStage.Status.COMPLETED, counter.getCurrentStage().getStatus());
    assertEquals("Counted to 3", counter.getCurrentStage().getMessage());
  }

  @Test
  void stopsWhenCancelled() throws InterruptedException {
    Counter counter = new Counter(3);
    counter.start();
    assertTrue(counter.firstStep.await(5, TimeUnit.SECONDS));
    counter.cancel();
    counter.go.countDown();
    counter.join(5000);
    assertEquals(1, counter.current);
    assertEquals(ProcessStage.Status.CANCELLED, counter.getCurrentStage().getStatus());
  }

}
