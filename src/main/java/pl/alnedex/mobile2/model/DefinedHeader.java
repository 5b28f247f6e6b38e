/*
 * Holds a header's title and counter text and gives it value semantics. equals, hashCode and
 * toString each use both fields.
 */
package pl.alnedex.mobile2.model;

import kotlin.jvm.internal.Intrinsics;

public final class DefinedHeader extends BaseModel {
    private String title;
    private String counter;

    public final String getTitle() {
        return title;
    }

    public final String getCounter() {
        return counter;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof DefinedHeader))
            return false;
        DefinedHeader definedHeader = (DefinedHeader) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so a null
        // field never throws here.
        if (!Intrinsics.areEqual(title, definedHeader.title))
            return false;
        if (!Intrinsics.areEqual(counter, definedHeader.counter))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields as title's hash times 31 plus counter's hash, counting null as 0, so
        // two null fields give 0. It agrees with equals, so equal headers hash alike.
        return (title != null ? title.hashCode() : 0) * 31 + (counter != null ? counter.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DefinedHeader(title=" + title + ", counter=" + counter + ")";
    }
}
