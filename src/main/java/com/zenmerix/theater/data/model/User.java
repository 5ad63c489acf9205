/*
 * Holds a user's profile as Gson reads it from JSON. It covers identity and contact fields, two
 * point balances with their lifetime totals, membership and VIP expiry, wallet balance, promotion
 * level and rate, and referral data. AuthRepository writes this object back out with Gson and
 * later reads it again to restore the cached user. The @SerializedName keys here therefore also
 * fix the cached format, and renaming one leaves JSON cached earlier without that field.
 */
package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

public class User {
    private int id;
    private String username;
    private String nickname;
    private String email;

    @SerializedName("avatar_url")
    private String avatarUrl;

    private String phone;

    @SerializedName("c_points")
    private int cPoints;

    @SerializedName("p_points")
    private int pPoints;

    @SerializedName("total_c_earned")
    private int totalCEarned;

    @SerializedName("total_p_earned")
    private int totalPEarned;

    @SerializedName("member_level")
    private String memberLevel;

    @SerializedName("member_level_name")
    private String memberLevelName;

    /**
     * Expiry times are kept as the raw strings from the JSON, and nothing here parses or compares
     * them.
     */
    @SerializedName("member_expires_at")
    private String memberExpiresAt;

    @SerializedName("wallet_balance")
    private double walletBalance;

    @SerializedName("promo_level")
    private String promoLevel;

    @SerializedName("promo_level_name")
    private String promoLevelName;

    @SerializedName("promo_rate")
    private double promoRate;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("invite_count")
    private int inviteCount;

    /**
     * Boxed, so a missing or null key keeps null rather than 0.
     */
    @SerializedName("inviter_id")
    private Integer inviterId;

    @SerializedName("vip_expires_at")
    private String vipExpiresAt;

    @SerializedName("is_vip")
    private boolean isVip;

    @SerializedName("created_at")
    private String createdAt;

    private String role;

    public User() {}

    public int getId() { return id; }
    public String getUsername() { return username; }
    public String getNickname() { return nickname; }
    public String getEmail() { return email; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getPhone() { return phone; }
    public String getRole() { return role; }
    public int getCPoints() { return cPoints; }
    public int getPPoints() { return pPoints; }
    public int getTotalCEarned() { return totalCEarned; }
    public int getTotalPEarned() { return totalPEarned; }
    public String getMemberLevel() { return memberLevel; }
    /**
     * A null level name reads as a fixed Chinese label for non-members. The stored field stays
     * null, so Gson leaves it out when the user is cached.
     */
    public String getMemberLevelName() { return memberLevelName != null ? memberLevelName : "非会员"; }
    public String getMemberExpiresAt() { return memberExpiresAt; }
    public double getWalletBalance() { return walletBalance; }
    public String getPromoLevel() { return promoLevel; }
    /**
     * Same read-time fallback, this time to a fixed promotion-level label.
     */
    public String getPromoLevelName() { return promoLevelName != null ? promoLevelName : "青铜推客"; }
    public double getPromoRate() { return promoRate; }
    public String getReferralCode() { return referralCode; }
    public int getInviteCount() { return inviteCount; }
    public Integer getInviterId() { return inviterId; }
    public String getVipExpiresAt() { return vipExpiresAt; }
    public boolean isVip() { return isVip; }
    public String getCreatedAt() { return createdAt; }
}
