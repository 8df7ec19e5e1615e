package app.binding;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps a per-row map from key to child view, stored as a tag on the container, so binding avoids
 * repeated findViewWithTag searches.
 */
abstract class ViewTags {

    /**
     * Retorna un control especifico por su Tag, independientemente de si el Tag es un simple
     * String, un objeto, etc. Pero siempre y cuando haya sido definido a través
     * de la función setTagged.
     *
     * @param val Control contenedor.
     * @param id  Descriptor del control a buscar.
     */
    public static View getTagged(final View val, int id) {
        // A missing map is created and attached on a read as well, so a lookup on an untagged view
        // returns null rather than failing.
        SparseArray<View> lMap = (SparseArray<View>) val.getTag(0x02000000);
        if (lMap == null) {
            lMap = new SparseArray<View>();
            val.setTag(0x02000000, lMap);
        }
        View lView = lMap.get(id);
        return lView;
    }

    /**
     * Acceso rápido para la función getTagged.
     */
    public static View getTaggedByKey(final View val, String key) {
        // Keys are reduced to String.hashCode, so two keys with the same hash share one slot and
        // the one set last wins.
        int hash = key.hashCode();
        return getTagged(val, hash);
    }

    /**
     * Define control individual. EN lViewVal se pasa el contenedor y en lValue se pasa
     * el control que se desea agregar.
     * @param lViewVal Contenedor
     * @param id Id del control a indexar.
     * @param lValue Control a indexar.
     */
    public static void setTagged(final View lViewVal, View lValue, int id) {
        SparseArray<View> lMap = (SparseArray<View>) lViewVal.getTag(0x02000000);
        if (lMap == null) {
            lMap = new SparseArray<View>();
            lViewVal.setTag(0x02000000, lMap);
        }
        lMap.put(id, lValue);
    }

    /**
     * Acceso rápido para la función setTagged.
     */
    public static void setTaggedByKey(final View lViewVal, View lValue, String key) {
        int hash = key.hashCode();
        setTagged(lViewVal, lValue, hash);
    }

}
