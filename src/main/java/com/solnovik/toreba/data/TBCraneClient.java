/*
 * Gives the crane client interface a type of its own, adding no members.
 */
package com.solnovik.toreba.data;

import asa.server.crane.android.CraneClientInterface;

public interface TBCraneClient extends CraneClientInterface
{
}
