package com.prilavex.applogic;

/**
 * 在CouponModel中已经增加TagList字段，暂不使用
 */
public class CouponTagModel {
}
