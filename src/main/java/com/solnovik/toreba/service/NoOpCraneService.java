/*
 * Gives a TBCraneService in which no call sends or changes anything; each method either returns at
 * once or returns a fixed value.
 */
package com.solnovik.toreba.service;

import java.util.ArrayList;

import com.solnovik.toreba.data.TBCraneService;
import ocg.database.data.ItemData;

/**
 * TBCraneService implementation in which every action does nothing. Number queries return 0, and
 * list or array queries return null, so callers must handle null.
 */
public class NoOpCraneService
  implements TBCraneService
{
  public void ufoRight() {}
  
  public void ufoBack() {}
  
  public void ufoLeft() {}
  
  public void ufoFront() {}
  
  public void ufoButtonUp() {}
  
  public void ufoDecide() {}
  
  public void ufoMoveX(int x) {}
  
  public void ufoMoveY(int y) {}
  
  /**
   * Reports zero credit on every call.
   */
  public int ufoCredit1()
  {
    return 0;
  }
  
  public void stopReceiveSpectate() {}
  
  /**
   * Returns null rather than an empty array.
   */
  public String[][] startReceiveSpectate()
  {
    return null;
  }
  
  /**
   * Under the codes CraneServiceInterface.reserve describes, this 0 reads as a reservation taken,
   * so a caller using those codes proceeds as if reserved.
   */
  public int reserve(int id)
  {
    return 0;
  }
  
  public void cancelReserve() {}
  
  public ArrayList<ItemData> getPrizeList()
  {
    // Returns null rather than an empty list.
    return null;
  }
  
  public void notifyPlay() {}
  
  public void updateLogin() {}
  
  public void setPrizeID(int prizeId) {}
  
  public void setUseTicket(String ticketCode, int useTicket) {}
  
  public int purchaseStart()
  {
    return 0;
  }
  
  public int getUfoState()
  {
    return 0;
  }
}
