package com.zalsaro.dingdang; public class MainActivity extends android.app.Activity {}
