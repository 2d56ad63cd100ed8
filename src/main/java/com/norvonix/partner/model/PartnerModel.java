/*
 * Empty public class with no fields or methods.
 */
package com.norvonix.partner.model;

public class PartnerModel {
}
