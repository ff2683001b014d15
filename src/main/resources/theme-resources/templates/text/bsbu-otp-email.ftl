Your login code is ${emailOtp}. It expires in ${otpExpireTime} minute(s).
