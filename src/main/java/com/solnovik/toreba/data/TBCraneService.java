/*
 * Gives the crane service interface a type of its own, adding no members.
 */
package com.solnovik.toreba.data;

import asa.server.crane.android.CraneServiceInterface;

public interface TBCraneService extends CraneServiceInterface
{
}
