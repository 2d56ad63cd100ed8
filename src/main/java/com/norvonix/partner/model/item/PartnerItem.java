/*
 * Empty Serializable class with no fields or methods.
 */
package com.norvonix.partner.model.item;

import java.io.Serializable;

public class PartnerItem implements Serializable {
}
