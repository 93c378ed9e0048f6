package com.obvavik.base.serial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A recorded sequence of output printer calls, printed again later as XML or JSON.
 *
 * <p>It is serializable, so that it can be kept in a cache.
 */
public final class UniversalHolder implements UniversallyPrintable, Serializable {

  /**
   * 1.0 Default version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The recorded calls (never modified).
   */
  private final List<Call> calls;

  /**
   * Builder.build() always passes an unmodifiable copy, so later recording never changes a built
   * holder.
   */
  private UniversalHolder(List<Call> calls) {
    this.calls = calls;
  }

  /**
   * Replays the recorded calls on the printer.
   */
  @Override
  public void print(OutputPrinter out) {
    // Calls are replayed in recorded order. Starts and ends are not matched here, so an unbalanced
    // recording only fails in the printer it is replayed on.
    for (Call call : this.calls) {
      call.replay(out);
    }
  }

  /**
   * Records the calls made to it; each {@link #build()} gives a holder with the calls so far.
   */
  public static final class Builder implements OutputPrinter {

    /**
     * A plain ArrayList: a builder must not be shared between threads without locking.
     */
    private final List<Call> calls = new ArrayList<>();

    public Builder() {
    }

    @Override
    public void startObject(String name) {
      this.calls.add(new Call(Kind.START_OBJECT, name, null, 0, null));
    }

    @Override
    public void endObject() {
      // End calls have no name; "" keeps the name non-null.
      this.calls.add(new Call(Kind.END_OBJECT, "", null, 0, null));
    }

    @Override
    public void startCollection(String name) {
      this.calls.add(new Call(Kind.START_COLLECTION, name, null, 0, null));
    }

    @Override
    public void startCollection(String name, CollectionOption option) {
      this.calls.add(new Call(Kind.START_COLLECTION, name, null, 0, option));
    }

    @Override
    public void endCollection() {
      this.calls.add(new Call(Kind.END_COLLECTION, "", null, 0, null));
    }

    @Override
    public void field(String name, @Nullable String value) {
      this.calls.add(new Call(Kind.TEXT, name, value, 0, null));
    }

    @Override
    public void field(String name, long value) {
      this.calls.add(new Call(Kind.NUMBER, name, null, value, null));
    }

    @Override
    public void field(String name, boolean value) {
      // A boolean is stored as 1 or 0 in the number slot, and replay turns it back.
      this.calls.add(new Call(Kind.BOOLEAN, name, null, value ? 1 : 0, null));
    }

    @Override
    public void field(String name, @Nullable String value, FieldOption option) {
      this.calls.add(new Call(Kind.TEXT, name, value, 0, option));
    }

    /**
     * Nothing to send: the calls are kept until {@link #build()}.
     */
    @Override
    public void flush() {
    }

    /**
     * @return a holder with a copy of the calls recorded so far
     */
    public UniversalHolder build() {
      // Copied, then wrapped, so the holder shares nothing with the builder.
      return new UniversalHolder(Collections.unmodifiableList(new ArrayList<>(this.calls)));
    }

  }

  /**
   * The kinds of printer calls.
   */
  private enum Kind {
    /**
     * Enums serialize by constant name, so renaming a constant breaks holders already kept in a
     * cache.
     */
    START_OBJECT, END_OBJECT, START_COLLECTION, END_COLLECTION, TEXT, NUMBER, BOOLEAN
  }

  /**
   * One recorded call.
   */
  private static final class Call implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Kind kind;

    private final String name;

    private final @Nullable String text;

    /**
     * The number, or 1/0 for a boolean.
     */
    private final long number;

    /**
     * The FieldOption or CollectionOption given, if any.
     */
    private final @Nullable Enum<?> option;

    /**
     * The option is typed Enum<?> so that one serializable slot holds either option type.
     */
    Call(Kind kind, String name, @Nullable String text, long number, @Nullable Enum<?> option) {
      this.kind = kind;
      this.name = name;
      this.text = text;
      this.number = number;
      this.option = option;
    }

    void replay(OutputPrinter out) {
      switch (this.kind) {
        case START_OBJECT:
          out.startObject(this.name);
          break;
        case END_OBJECT:
          out.endObject();
          break;
        case START_COLLECTION:
          // The instanceof check picks the overload, so a call recorded without an option is
          // replayed without one.
          if (this.option instanceof OutputPrinter.CollectionOption) out.startCollection(this.name, (OutputPrinter.CollectionOption) this.option);
          else out.startCollection(this.name);
          break;
        case END_COLLECTION:
          out.endCollection();
          break;
        case TEXT:
          // A null text stays null on replay, and the printer then leaves the field out.
          if (this.option instanceof OutputPrinter.FieldOption) out.field(this.name, this.text, (OutputPrinter.FieldOption) this.option);
          else out.field(this.name, this.text);
          break;
        case NUMBER:
          out.field(this.name, this.number);
          break;
        case BOOLEAN:
          out.field(this.name, this.number != 0);
          break;
      }
    }
  }

}
