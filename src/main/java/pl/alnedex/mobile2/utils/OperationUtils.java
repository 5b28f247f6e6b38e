/*
 * Offers lookups over account records and customers through one shared OperationFinder: grouping
 * records by type, finding a record by number, picking a customer's accounts of type "RA", and
 * locating customers of the current session order by pending flag or token. Each lookup builds a
 * filtered list and takes its first element, returning null when nothing matches. The
 * session-based methods read App.component.session().getCurrentOrder().getCustomers() directly, so
 * they need that order and its customer list to exist.
 */
package pl.alnedex.mobile2.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;

public final class OperationUtils {

    /**
     * The only instance, since the constructor is private.
     */
    public static final OperationFinder finder = new OperationFinder();


    public static final class OperationFinder {

        private OperationFinder() {
        }

        /**
         * Groups records by getType() into a LinkedHashMap, then returns the "RA", "LO" and "KR"
         * groups in that order; a missing group or null input gives a fresh empty list, and
         * records of any other type are dropped. Example: types RA, KR, RA give ([both RA
         * records], [], [the KR record]).
         */
        public final Triple<ArrayList<MedicalRecord>, ArrayList<MedicalRecord>, ArrayList<MedicalRecord>> groupByCategory(List<? extends MedicalRecord> operations) {
            Map map;
            List list;
            List list2;
            List list3 = null;
            if (operations == null) {
                map = null;
            } else {
                map = new LinkedHashMap();
                for (Object element : (Iterable) operations) {
                    Object key = ((MedicalRecord) element).getType();
                    Object group = map.get(key);
                    if (group == null) {
                        group = new ArrayList();
                        map.put(key, group);
                    }
                    ((List) group).add(element);
                }
            }
            if (map == null) {
                list = null;
            } else {
                list = (List) map.get("RA");
            }
            // Groups are created as ArrayList, so the instanceof check passes whenever the group
            // exists.
            ArrayList list6 = list instanceof ArrayList ? (ArrayList) list : null;
            ArrayList list7 = list6 == null ? new ArrayList() : list6;
            if (map == null) {
                list2 = null;
            } else {
                list2 = (List) map.get("LO");
            }
            ArrayList list8 = list2 instanceof ArrayList ? (ArrayList) list2 : null;
            ArrayList list9 = list8 == null ? new ArrayList() : list8;
            if (map != null) {
                list3 = (List) map.get("KR");
            }
            ArrayList list10 = list3 instanceof ArrayList ? (ArrayList) list3 : null;
            if (list10 == null) {
                list10 = new ArrayList();
            }

            ArrayList a2 = list10;
            return new Triple<>(list7, list9, a2);
        }

        /**
         * Returns the first record whose getNumber() equals number under Objects.equals, so a null
         * number matches a record with a null number; a null list or no match gives null.
         */
        public final MedicalRecord findAccountByNumber(String number, List<? extends MedicalRecord> list) {
            MedicalRecord obj = null;
            if (list != null) {
                Iterable list2 = list;
                Collection arrayList = new ArrayList();
                for (Object obj2 : list2) {
                    if (Objects.equals(((MedicalRecord) obj2).getNumber(), number)) {
                        arrayList.add(obj2);
                    }
                }
                List list3 = (List) arrayList;
                if (!((Collection) list3).isEmpty()) {
                    obj = (MedicalRecord) list3.get(0);
                }
            }
            return obj;
        }

        /**
         * A null customer or a null account list yields Kotlin's empty list instead of null, so
         * callers can iterate the result without a null check.
         */
        public final List<MedicalRecord> filterRaOperations(Customer operator) {
            List list2 = null;
            if (operator != null) {
                ArrayList<MedicalRecord> accounts = operator.getAccounts();
                if (accounts != null) {
                    Collection arrayList = new ArrayList();
                    for (Object next : accounts) {
                        if (Objects.equals(((MedicalRecord) next).getType(), "RA")) {
                            arrayList.add(next);
                        }
                    }
                    list2 = (List) arrayList;
                }
            }
            return list2 == null ? CollectionsKt.emptyList() : list2;
        }

        /**
         * Returns the first customer of the current order whose isPending() is true, or null when
         * none is.
         */
        public final Customer findActiveOperator() {
            List list;
            ArrayList<Customer> operators = App.component.session().getCurrentOrder().getCustomers();
            Iterable<Customer> list2 = operators;
            Collection arrayList = new ArrayList();
            for (Object obj : list2) {
                if (((Customer) obj).isPending()) {
                    arrayList.add(obj);
                }
            }
            List list3 = list = (List) arrayList;
            Customer result = null;
            if (!((Collection) list).isEmpty()) {
                result = (Customer) list3.get(0);
            }
            return result;
        }


        public final Customer findOperatorById(String id) {
            List list;
            ArrayList<Customer> operators = App.component.session().getCurrentOrder().getCustomers();
            Iterable<Customer> list2 = operators;
            Collection arrayList = new ArrayList();
            for (Object obj : list2) {
                // Matches on getToken(); with several matches the first in list order wins.
                if (Objects.equals(((Customer) obj).getToken(), id)) {
                    arrayList.add(obj);
                }
            }
            List list3 = list = (List) arrayList;
            Customer result = null;
            if (!((Collection) list).isEmpty()) {
                result = (Customer) list3.get(0);
            }
            return result;
        }


        /**
         * Searches the given list and returns a customer only when exactly one token matches; zero
         * or duplicate matches give null. The list must not be null, because it is iterated
         * directly.
         */
        public final Customer findOperatorInList(String id, ArrayList<Customer> operators) {
            Iterable<Customer> list = operators;
            Collection arrayList = new ArrayList();
            for (Object obj : list) {
                if (Objects.equals(((Customer) obj).getToken(), id)) {
                    arrayList.add(obj);
                }
            }
            List list2 = (List) arrayList;
            boolean z = true;
            if (list2.size() != 1) {
                z = false;
            }
            Customer result = null;
            if (z) {
                result = (Customer) list2.get(0);
            }
            return result;
        }
    }
}
