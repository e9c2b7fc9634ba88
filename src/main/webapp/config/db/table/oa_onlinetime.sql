create table oa_onlinetime
(
id int identity not null,
userid int null,
starttime datetime null,
endtime datetime null,
minutes int null,
primary key (id)
)
