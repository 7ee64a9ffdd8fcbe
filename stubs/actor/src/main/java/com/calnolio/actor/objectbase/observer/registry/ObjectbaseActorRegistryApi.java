// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.registry;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.observer.api.data.AbstractAddressableObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseDataPair;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * The registry of the running objectbase actors of a stage (a sub-API of the stage controller,
 * operation ids "779,4890/501/&lt;command&gt;"). Each actor is addressed by its unique handle.
 */
public interface ObjectbaseActorRegistryApi {

    @Command(3)
    ObservePromise<RList<ActorDetails>> runningObjectbaseActors();

    @Command(101)
    Promise<IMap<Integer, AbstractAddressableObjectbaseData>> getRoots(long actorHandle);

    @Command(102)
    Promise<ObjectbaseData> getFieldData(long actorHandle, DefaultObjectbaseData data, int fieldId);

    @Command(103)
    Promise<Long> getCurrentRevisionID(long actorHandle);

    @Command(104)
    Promise<PartialList<ObjectbaseData>> getListData(long actorHandle, ListObjectbaseData data, int start, int count);

    @Command(105)
    Promise<PartialList<ObjectbaseDataPair>> getMapData(long actorHandle, MapObjectbaseData data, int start, int count);

    @Command(106)
    Promise<PartialList<ObjectbaseData>> getSetData(long actorHandle, SetObjectbaseData data, int start, int count);

    /** Local only: adds a started objectbase actor. */
    void register(ActorAddress address, String actorTypeId);

    /** A registered objectbase actor. */
    final class ActorDetails implements Beamable {
        public static final BeamInfo<ActorDetails> BEAM_INFO = BeamInfo.of(ActorDetails.class, 201, 18);

        private final ActorAddress address;
        private final String actorTypeId;
        private final long uniqueHandle;

        public ActorDetails(ActorAddress address, String actorTypeId, long uniqueHandle) {
            this.address = Objects.requireNonNull(address);
            this.actorTypeId = Objects.requireNonNull(actorTypeId);
            this.uniqueHandle = uniqueHandle;
        }

        ActorDetails(BeamableObjectReader reader) throws IOException {
            final ValueReader r = reader.position("address");
            this.address = r.readBeamable(ActorAddress.class);
            this.actorTypeId = r.readString();
            this.uniqueHandle = r.readLong();
        }

        static void $write(ActorDetails details, ValueWriter writer) throws IOException {
            writer.writeBeamable(details.address).writeString(details.actorTypeId).writeLong(details.uniqueHandle);
        }

        public ActorAddress address() {
            return address;
        }

        public long uniqueHandle() {
            return uniqueHandle;
        }

        @Override
        public BeamId beamId() {
            return BEAM_INFO.beamId();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ActorDetails)) {
                return false;
            }
            final ActorDetails other = (ActorDetails) o;
            return address.equals(other.address) && actorTypeId.equals(other.actorTypeId)
                    && uniqueHandle == other.uniqueHandle;
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, actorTypeId, uniqueHandle);
        }

        @Override
        public String toString() {
            return "ActorDetails{" + uniqueHandle + ": " + address + " " + actorTypeId + "}";
        }
    }
}
