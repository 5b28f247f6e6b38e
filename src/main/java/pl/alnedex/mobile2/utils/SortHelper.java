/*
 * Sorting and lookup helpers reached through INSTANCE. Each getSorted method passes its list to a
 * private sortAndMark method, which sorts a copy with one of the By comparators, sets count to 1
 * on every element and returns the elements as BaseModel. The public method then copies that
 * result into a new ArrayList. The find methods scan the session's orders or a TransferSettings
 * list for a matching bank id, and updateBeforeLoginSettings replaces or appends one entry in an
 * ItemList's items.
 */
package pl.alnedex.mobile2.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BankInfo;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.model.TransferSettings;

public final class SortHelper {
    /**
     * The single shared Helper. Its public constructor ignores the marker and defers to the
     * private one.
     */
    public static final Helper INSTANCE = new Helper(null);

    public static final class Helper {
        private Helper() {
        }

        public Helper(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * sortedWith returns a new list, so the caller's list keeps its order. The elements are
         * the same Payment objects, however, so setting count = 1 is visible through the caller's
         * list. A null list yields an empty list.
         */
        private final List<BaseModel> sortAndMarkDefined(List<? extends Payment> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<Payment> sortedWith = CollectionsKt.sortedWith(list, new ByDefinedComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (Payment payment : sortedWith) {
                        payment.count = 1;
                        marked.add((BaseModel) payment);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            // Null input ends here with an immutable empty list. The public wrapper copies it into
            // an ArrayList, so callers still get a mutable result.
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Sorts Items by value with null values first, then sets count to 1 on each of the
         * caller's Item objects.
         */
        private final List<BaseModel> sortAndMarkUnits(List<? extends Item> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<Item> sortedWith = CollectionsKt.sortedWith(list, new ByValueComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (Item item : sortedWith) {
                        item.count = 1;
                        marked.add((BaseModel) item);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Sorts by ascending timestamp. For example, timestamps 30, 10, 20 come back as 10, 20,
         * 30, each with count set to 1.
         */
        private final List<BaseModel> sortAndMarkPending(List<? extends Transfer> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<Transfer> sortedWith = CollectionsKt.sortedWith(list, new ByTimestampComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (Transfer item : sortedWith) {
                        item.count = 1;
                        marked.add((BaseModel) item);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Sorts by ascending Payment2 id. Equal ids keep their input order because the sort is
         * stable.
         */
        private final List<BaseModel> sortAndMarkBasket(List<? extends Payment2> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<Payment2> sortedWith = CollectionsKt.sortedWith(list, new ByIdComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (Payment2 item : sortedWith) {
                        item.count = 1;
                        marked.add((BaseModel) item);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Sorts by lower-cased name with null names first, and sets count to 1 on each BankInfo.
         */
        private final List<BaseModel> sortAndMarkBasketItems(List<? extends BankInfo> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<BankInfo> sortedWith = CollectionsKt.sortedWith(list, new ByNameComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (BankInfo item : sortedWith) {
                        item.count = 1;
                        marked.add((BaseModel) item);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Same pattern for ItemDetails, keyed on the lower-cased name.
         */
        private final List<BaseModel> sortAndMarkBasketBundles(List<? extends ItemDetails> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<ItemDetails> sortedWith = CollectionsKt.sortedWith(list, new ByNameIgnoreCaseComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (ItemDetails item : sortedWith) {
                        item.count = 1;
                        marked.add((BaseModel) item);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Same pattern for TaxContractor, keyed on the lower-cased label.
         */
        private final List<BaseModel> sortAndMarkBasketLabels(List<? extends TaxContractor> list) {
            List<BaseModel> listSerializable = null;
            if (list != null) {
                List<TaxContractor> sortedWith = CollectionsKt.sortedWith(list, new ByLabelComparator());
                if (sortedWith != null) {
                    Collection<BaseModel> marked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
                    for (TaxContractor item : sortedWith) {
                        item.count = 1;
                        marked.add((BaseModel) item);
                    }
                    listSerializable = (List<BaseModel>) marked;
                }
            }
            return listSerializable == null ? CollectionsKt.emptyList() : listSerializable;
        }

        /**
         * Collects every order whose id equals the key; areEqual also treats two nulls as equal.
         * It then marks only the first match as selected and returns it. With no match it returns
         * null and changes no order. Selected flags on the other orders are left as they are.
         */
        public final Order findByKey(String id) {
            ArrayList<Order> banks = App.component.session().getOrders();
            Collection<Order> matching = new ArrayList<>();
            for (Order bank : banks) {
                if (Intrinsics.areEqual((Object) bank.getId(), (Object) id)) {
                    matching.add(bank);
                }
            }
            Iterator<Order> iterator = matching.iterator();
            if (iterator.hasNext()) {
                Order found = iterator.next();
                found.setSelected(true);
                return found;
            }
            return null;
        }

        /**
         * Returns the first setting whose bank id equals the current order's id. If none matches
         * or the list is empty, it returns a new default TransferSettings. The current order is
         * read again for each element.
         */
        public final TransferSettings findCurrentSetting(ArrayList<TransferSettings> settings) {
            Collection<TransferSettings> matching = new ArrayList<>();
            for (TransferSettings transferSettings : settings) {
                if (Intrinsics.areEqual((Object) transferSettings.getBankId(), (Object) App.component.session().getCurrentOrder().getId())) {
                    matching.add(transferSettings);
                }
            }
            Iterator<TransferSettings> iterator = matching.iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return new TransferSettings();
        }

        /** The current bank's settings, as the legacy transfer panel looks them up. */
        public final TransferSettings findDefinedSetting(ArrayList<TransferSettings> settings) {
            return findCurrentSetting(settings);
        }

        /**
         * Same lookup and result as findCurrentSetting.
         */
        public final TransferSettings findSelected(ArrayList<TransferSettings> settings) {
            return findCurrentSetting(settings);
        }

        /**
         * Always returns a new mutable ArrayList. A null basket gives an empty one.
         */
        public final ArrayList<BaseModel> getSortedBasket(ArrayList<Payment2> basket) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkBasket(basket));
            return baseModels;
        }

        public final ArrayList<BaseModel> getSortedBasketBundles(ArrayList<ItemDetails> basket) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkBasketBundles(basket));
            return baseModels;
        }

        public final ArrayList<BaseModel> getSortedBasketItems(ArrayList<BankInfo> basket) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkBasketItems(basket));
            return baseModels;
        }

        public final ArrayList<BaseModel> getSortedBasketLabels(ArrayList<TaxContractor> basket) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkBasketLabels(basket));
            return baseModels;
        }

        public final ArrayList<BaseModel> getSortedDefined(ArrayList<Payment> defined) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkDefined(defined));
            return baseModels;
        }

        public final ArrayList<BaseModel> getSortedPending(ArrayList<Transfer> pending) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkPending(pending));
            return baseModels;
        }

        /**
         * Same result as getSortedPending.
         */
        public final ArrayList<BaseModel> toPendingItems(ArrayList<Transfer> pending) {
            return getSortedPending(pending);
        }

        public final ArrayList<BaseModel> getSortedUnits(ArrayList<Item> defined) {
            ArrayList baseModels = new ArrayList();
            baseModels.addAll(sortAndMarkUnits(defined));
            return baseModels;
        }

        /**
         * Returns exactly what getSortedUnits returns; no further items are added.
         */
        public final ArrayList<BaseModel> sortWithHeaders(ArrayList<Item> defined) {
            return getSortedUnits(defined);
        }

        // Replaces the stored settings of the same bank, or appends them when none match.
        public final void updateBeforeLoginSettings(TransferSettings beforeLoginSettings, ItemList settings) {
            Iterable<IndexedValue<TransferSettings>> indexedSettings = CollectionsKt.withIndex(settings.getItems());
            Collection<IndexedValue<TransferSettings>> foundSetting = new ArrayList<>();
            for (IndexedValue<TransferSettings> indexed : indexedSettings) {
                // Matches on bank id with areEqual, so two null bank ids also count as a match.
                if (Intrinsics.areEqual((Object) indexed.getValue().getBankId(), (Object) beforeLoginSettings.getBankId())) {
                    foundSetting.add(indexed);
                }
            }
            List<IndexedValue<TransferSettings>> foundAsList = (List<IndexedValue<TransferSettings>>) foundSetting;
            int foundIndex = -1;
            boolean foundSettings = false;
            // Replacement happens only when exactly one stored entry matches. With two or more
            // matches the new settings are appended and the old entries stay. Example: items
            // [A(bank 1), B(bank 2)] and new bank-2 settings C give [A, C]; with no bank-2 entry
            // they give [A, B, C].
            if (foundAsList.size() == 1) {
                foundSettings = true;
                foundIndex = foundAsList.get(0).getIndex();
            }
            // Changes go into the list that getItems returns; the method itself returns nothing.
            ArrayList<TransferSettings> items = settings.getItems();
            if (foundSettings) {
                items.set(foundIndex, beforeLoginSettings);
            } else {
                items.add(beforeLoginSettings);
            }
        }
    }

}
