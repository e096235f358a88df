// Stand-in for the Tapjoy offer-wall SDK: a request error (a type only; the stand-in reports none).
package com.tapjoy;

public class TJError {
}
