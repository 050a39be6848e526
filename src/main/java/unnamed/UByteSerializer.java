package unnamed;

import kotlin.UByte;
import kotlin.collections.unsigned.UArraysKt;
import kotlin.text.UStringsKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Stateless singleton; use INSTANCE. The descriptor is registered under the serial name
 * "kotlin.UByte".
 */
public final class UByteSerializer implements KSerializer {
    public static final UByteSerializer INSTANCE = new UByteSerializer();
    public static final SerialDescriptor descriptor =
            BuiltinSerializersKt.serializer(UByte.Companion).getDescriptor();

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        byte data = decoder.decodeInline(descriptor).decodeByte();
        // Java cannot call UByte's box constructor; the byte's unsigned decimal parses back to it.
        return UStringsKt.toUByteOrNull(String.valueOf(data & 0xFF));
    }

    /**
     * obj must be a UByte, or the cast throws ClassCastException. Only its byte value is written.
     */
    @Override
    public final void serialize(Encoder encoder, Object obj) {
        byte data = UArraysKt.toUByteArray(new UByte[] {(UByte) obj})[0];
        encoder.encodeInline(descriptor).encodeByte(data);
    }
}
