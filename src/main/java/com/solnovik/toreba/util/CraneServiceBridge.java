/*
 * Adapts one login's CraneServiceInterface to the CraneService binder interface by forwarding each
 * call unchanged. The exceptions are that the credit call is renamed, spectate info is cut to one
 * row and prize items are wrapped for parcelling.
 */
package com.solnovik.toreba.util;

import asa.server.crane.android.CraneServiceInterface;

import com.solnovik.toreba.parcel.SItemData;
import com.solnovik.toreba.service.CraneService;

import java.util.ArrayList;
import java.util.List;

import ocg.database.data.ItemData;

/**
 * Gives the remote crane service of one login as the CraneService the play widgets call, built the
 * same way as CraneController's craneService: every call goes to the remote service.
 */
public class CraneServiceBridge
{
	private final CraneServiceInterface service;

	public CraneServiceBridge(CraneServiceInterface service) {
		this.service = service;
	}

	/**
	 * Built once per bridge and handed out by getLoginService, so every caller shares the same
	 * stub.
	 */
	private final CraneService loginService = new CraneService.Stub() {
		public void ufoRight() {
			service.ufoRight();
		}
		public void ufoBack() {
			service.ufoBack();
		}
		public void ufoLeft() {
			service.ufoLeft();
		}
		public void ufoFront() {
			service.ufoFront();
		}
		public void ufoDecide() {
			service.ufoDecide();
		}
		public void ufoMoveX(int x) {
			service.ufoMoveX(x);
		}
		public void ufoMoveY(int y) {
			service.ufoMoveY(y);
		}
		public void ufoButtonUp() {
			service.ufoButtonUp();
		}
		// Exposed under the binder name getUfoCredit.
		public int getUfoCredit() {
			return service.ufoCredit1();
		}
		public void updateLogin() {
			service.updateLogin();
		}
		public void stopReceiveSpectate() {
			service.stopReceiveSpectate();
		}
		// Only the second row of the room info is returned.
		public String[] getSpectatorInfo() {
			// With rows {r0, r1, r2} the caller gets r1; an array of one row throws
			// ArrayIndexOutOfBoundsException.
			return service.startReceiveSpectate()[1];
		}
		public int reserve(int id) {
			return service.reserve(id);
		}
		public void notifyPlay() {
			service.notifyPlay();
		}
		// b is not used. Each ItemData is wrapped as SItemData.
		public List<SItemData> getPrizeList(boolean b) {
			// A new list each call; the service's ItemData objects are wrapped as they are.
			ArrayList<SItemData> result = new ArrayList<SItemData>();
			for (ItemData data : service.getPrizeList()) {
				result.add(new SItemData(data));
			}
			return result;
		}
		public void cancelReserve() {
			service.cancelReserve();
		}
		public void setUseTicket(String ticketCode, int useTicket) {
			service.setUseTicket(ticketCode, useTicket);
		}
		public int purchaseStart() {
			return service.purchaseStart();
		}
		public int getUfoState() {
			return service.getUfoState();
		}
	};

	public CraneService getLoginService() {
		return loginService;
	}
}
