/*
 * Cuts a list into pages of 45 and clamps the requested page into range: 100 entries give pages 0
 * to 2, a request for page 7 becomes page 2 with hasNext false, and an empty list gives an empty
 * page 0.
 */
package at.pelnolin.vystormpaddock;

import java.util.List;

record ChestPage<T>(List<T> entries, int number, boolean hasNext) {
    static <T> ChestPage<T> of(List<T> entries, int requested) {
        int last = Math.max(0, (entries.size() - 1) / 45);
        int page = Math.clamp(requested, 0, last);
        int start = page * 45;
        return new ChestPage<>(List.copyOf(entries.subList(
                start, Math.min(start + 45, entries.size()))), page, page < last);
    }
}
