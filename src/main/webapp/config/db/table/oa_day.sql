create table oa_day
(
rq varchar(20) not null,
y int null,
m int null,
d int null,
primary key (rq)
)
