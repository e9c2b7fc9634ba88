create table oa_schedule_item_run
(
id int identity not null,
guid varchar(50) null,
scheduleid int null,
itemid int null,
runguid varchar(50) null,
user_id int null,
rq_full varchar(20) null,
state int null,
summary varchar(1000) null,
jd varchar(50) null,
wd varchar(50) null,
overdate datetime null,
primary key (id)
)
