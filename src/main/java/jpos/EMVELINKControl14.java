package jpos;

/**
 * JavaPOS 1.4 control interface of the EMVELINK device. The device's own properties and
 * methods are those of {@link EMVELINK}; the common ones come from {@link BaseControl}.
 */
public interface EMVELINKControl14 extends BaseControl
{
}
