create table oa_foodorder
(
id numeric(18,0) not null,
userid int null,
foodid int null,
rq int null,
howtoeat int null,
ordercount int null,
price numeric(18,2) null,
flag int null,
primary key (id)
)
