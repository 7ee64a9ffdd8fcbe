// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood.writer;

import com.calnolio.base.scotty.underthehood.ValueWriter;

/** Writes the returnvalue of a message. */
public interface ReturnValueWriter extends ValueWriter {
}
