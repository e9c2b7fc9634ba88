create table oa_mylog
(
id int identity not null,
guid varchar(50) null,
user_id int null,
class_id int null,
title varchar(1000) null,
log text null,
rq varchar(20) null,
rqserver datetime null,
schedule_run_id int null,
thirdrelation varchar(1000) null,
revert_ int null,
critiquecount int null,
lastcritiquedate datetime null,
viewbyleader int null,
viewbyloginer int null,
viewbyworkmate int null,
primary key (id)
)
