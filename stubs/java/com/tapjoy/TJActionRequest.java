// Stand-in for the Tapjoy offer-wall SDK: a purchase or reward request (a type only; the stand-in makes none).
package com.tapjoy;

public interface TJActionRequest {
}
