/*
 * Builds a key for a beacon by joining its first two identifiers, with any leading "0x" removed,
 * into one lowercase tag. Equality and hashing look only at that tag, so two tags with the same
 * combined string match as map keys or set entries even when namespaceId and instanceId split it
 * differently.
 */
package com.lorlerex.backgroundbeacontracker.model;

import org.altbeacon.beacon.Beacon;

public class BeaconTag {
    public final String tag;

    public final String namespaceId;
    public final String instanceId;

    private BeaconTag(String tag, String namespaceId, String instanceId) {
        this.tag = tag;
        this.namespaceId = namespaceId;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconTag beaconTag = (BeaconTag) o;

        // namespaceId and instanceId are ignored here, so equals stays consistent with hashCode,
        // which also uses only the tag.
        return tag != null ? tag.equals(beaconTag.tag) : beaconTag.tag == null;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BeaconTag{" +
                "tag='" + tag + '\'' +
                ", namespaceId='" + namespaceId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                '}';
    }

    public static BeaconTag from(Beacon beacon) {

        // For example, id1 "0x00AB" and id2 "0x01" give namespaceId "00AB", instanceId "01" and
        // tag "00ab01". Only the tag is lowercased; the two parts keep their original case.
        String id1Raw = beacon.getId1().toString();
        String id2Raw = beacon.getId2().toString();

        if (id1Raw.startsWith("0x")) {
            id1Raw = id1Raw.substring(2);
        }
        if (id2Raw.startsWith("0x")) {
            id2Raw = id2Raw.substring(2);
        }

        String tag = (id1Raw + id2Raw).toLowerCase();

        return new BeaconTag(tag, id1Raw, id2Raw);
    }

}
