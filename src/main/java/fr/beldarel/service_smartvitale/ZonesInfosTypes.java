package fr.beldarel.service_smartvitale;

/**
 * Columns of LogicStructures' display tables: zone, champ, type, label.
 */
enum ZonesInfosTypes {
    DISPLAY_ZONE(0),
    DISPLAY_CODE(1),
    DISPLAY_FORMAT(2),
    DISPLAY_LIBELLE(3);

    public final int val;

    ZonesInfosTypes(int val) {
        this.val = val;
    }
}
