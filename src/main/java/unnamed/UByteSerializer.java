package unnamed;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Stateless singleton; use INSTANCE. The descriptor is registered under the serial name
 * "kotlin.UByte".
 */
public final class UByteSerializer implements KSerializer {
    public static final UByteSerializer INSTANCE = new UByteSerializer();
    public static final wy0 descriptor = x90.b("kotlin.UByte", kt.a);

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        return new mr2(decoder.p(descriptor).D());
    }

    /**
     * obj must be an mr2, or the cast throws ClassCastException. Only its byte field b is written.
     */
    @Override
    public final void serialize(Encoder encoder, Object obj) {
        byte data = ((mr2) obj).b;
        encoder.h(descriptor).e(data);
    }
}
