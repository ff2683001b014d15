<html><body><p>Your login code is <b>${emailOtp}</b>. It expires in ${otpExpireTime} minute(s).</p></body></html>
