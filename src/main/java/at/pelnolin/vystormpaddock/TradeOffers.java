/*
 * Holds pending animal trade offers in a map keyed by the buyer's UUID, so each buyer has at most
 * one offer and a new put replaces the older one. Offers are read with peek and consumed with
 * take, and if a trade cannot finish they are handed back with restore. Expiry is checked against
 * a caller-supplied now rather than by timers, so an expired entry stays in the map until it is
 * taken, forgotten or replaced. price parses the amount typed for an offer.
 */
package at.pelnolin.vystormpaddock;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** In-memory trade offers, at most one per buyer. */
final class TradeOffers {
    /**
     * until is on the same time scale as the now passed to take and peek, and an offer is still
     * valid when until equals now.
     */
    record Offer(UUID id, UUID seller, String sellerName, UUID buyer, UUID animal, String animalName, double price,
            long until) {
        Offer(UUID seller, String sellerName, UUID buyer, UUID animal, String animalName, double price, long until) {
            // Each new offer gets a random id, so a buyer's selection can later be matched against
            // the exact offer.
            this(UUID.randomUUID(), seller, sellerName, buyer, animal, animalName, price, until);
        }
    }

    private final Map<UUID, Offer> byBuyer = new HashMap<>();

    /**
     * Replaces the buyer's single inbox offer.
     *
     * @param offer complete prepared offer
     */
    void put(Offer offer) {
        byBuyer.put(offer.buyer(), offer);
    }

    /**
     * Puts an already consumed offer back only if the buyer's inbox is still vacant.
     *
     * @param offer consumed offer to restore
     */
    void restore(Offer offer) {
        // putIfAbsent keeps any newer offer that arrived after this one was taken, so a restore
        // never overwrites it.
        byBuyer.putIfAbsent(offer.buyer(), offer);
    }

    /**
     * Removes the buyer's offer, whatever it is.
     *
     * @param buyer recipient clearing its inbox
     * @param now current time, compared with the offer's expiry
     * @return the removed offer, or empty if there was none or it had expired
     */
    Optional<Offer> take(UUID buyer, long now) {
        return take(buyer, now, null);
    }

    /**
     * Removes the buyer's offer if it is the selected one.
     *
     * @param buyer recipient clearing its inbox
     * @param now current time, compared with the offer's expiry
     * @param offerId exact selected offer, or {@code null} to accept any
     * @return the removed offer, or empty if there was none, it had expired or the id did not match
     */
    Optional<Offer> take(UUID buyer, long now, String offerId) {
        Offer offer = byBuyer.get(buyer);
        // A mismatched id leaves the current offer in place, so a stale selection cannot consume
        // an offer that replaced it.
        if (offer != null && offerId != null && !offer.id().toString().equals(offerId)) return Optional.empty();
        // The entry is removed before the expiry check, so taking also clears an expired offer.
        byBuyer.remove(buyer);
        return offer == null || offer.until() < now ? Optional.empty() : Optional.of(offer);
    }

    /** Non-destructive read of the buyer's unexpired offer. */
    Optional<Offer> peek(UUID buyer, long now) {
        Offer offer = byBuyer.get(buyer);
        return offer == null || offer.until() < now ? Optional.empty() : Optional.of(offer);
    }

    /** Forgets the offer addressed to this player. */
    void forget(UUID player) {
        byBuyer.remove(player);
    }

    /** Removes and returns every pending offer for the given animal. */
    List<Offer> forgetAnimal(UUID animal) {
        // Collected into a list first, so the map is not modified while its values are being
        // streamed.
        List<Offer> gone = byBuyer.values().stream().filter(o -> o.animal().equals(animal)).toList();
        gone.forEach(o -> byBuyer.remove(o.buyer()));
        return gone;
    }

    /**
     * Parses a non-negative amount with at most two decimals, accepting a comma as decimal separator.
     * Blank text means zero; invalid text gives {@code null}.
     */
    static Double price(String text) {
        if (text == null || text.isBlank()) return 0d;
        try {
            // Surrounding whitespace is stripped and a comma becomes a dot, so 12,50 parses as
            // 12.50.
            BigDecimal value = new BigDecimal(text.strip().replace(',', '.'));
            // A scale above two rejects 1.234 and also 1.230; negative amounts and amounts above
            // 1,000,000,000,000 give null as well.
            if (value.signum() < 0 || value.scale() > 2
                    || value.compareTo(BigDecimal.valueOf(1_000_000_000_000L)) > 0) return null;
            return value.doubleValue();
        } catch (NumberFormatException invalid) {
            return null;
        }
    }
}
