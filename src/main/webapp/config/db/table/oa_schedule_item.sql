create table oa_schedule_item
(
id int identity not null,
guid varchar(50) null,
scheduleid int null,
name varchar(1000) null,
showorder int null,
primary key (id)
)
