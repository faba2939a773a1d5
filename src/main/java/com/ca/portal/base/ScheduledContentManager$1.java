package com.ca.portal.base;

class ScheduledContentManager$1 {}
