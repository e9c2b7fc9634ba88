create table oa_schedule_alarm
(
id int identity not null,
guid varchar(50) null,
scheduleid int null,
user_id int null,
rq_full varchar(20) null,
alarm_date varchar(20) null,
beginhour int null,
beginminute int null,
alarm_info varchar(1000) null,
byemail int null,
bychat int null,
bysms int null,
alsomailto varchar(1000) null,
alsosmsto varchar(1000) null,
primary key (id)
)
