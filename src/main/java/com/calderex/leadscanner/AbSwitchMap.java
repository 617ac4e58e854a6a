package com.calderex.leadscanner;
